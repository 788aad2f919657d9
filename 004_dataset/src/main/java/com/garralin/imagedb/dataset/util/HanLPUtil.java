/*
 * Turns a free-text image query into a QueryWordsFilter by segmenting it with HanLP.
 * loadCustomMachineDictionary must run first: it flattens two dictionary trees into QueryWord
 * entries, inserts each word into HanLP's custom dictionary under its nature, and rebuilds the
 * three static lookup maps that segment reads. segment then derives a time window from the text,
 * maps tagged terms to satellites, sensors and groups, and picks an image type from keywords. When
 * no satellite is named, it expands groups into their satellites. Text with thematic keywords
 * takes the shorter segmentThematic path instead.
 */
package com.garralin.imagedb.dataset.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.resource.ResourceUtil;

import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.imagedb.dataset.dto.hanlp.QueryWord;
import com.garralin.imagedb.dataset.dto.hanlp.QueryWordsFilter;
import com.garralin.imagedb.dataset.dto.hanlp.TimeRange;
import com.garralin.imagedb.dataset.dto.query.SatelliteFilterDTO;
import com.garralin.imagedb.dataset.dto.query.TimeFilterDTO;
import com.hankcs.hanlp.HanLP;
import com.hankcs.hanlp.dictionary.CustomDictionary;
import com.hankcs.hanlp.seg.common.Term;

import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HanLPUtil {
    private static final Logger log = LoggerFactory.getLogger(HanLPUtil.class);
    /**
     * Satellite (word type 0) and sensor (type 1) words keyed by nature, which is the dictionary
     * code HanLP tags a matched term with.
     */
    private static Map<String, List<QueryWord>> wordsMap = new HashMap<>(0);
    /**
     * Group words (type 2) keyed by their text; a group word's nature is its dictionary node id as
     * a string.
     */
    private static Map<String, List<QueryWord>> groupsMap = new HashMap<>(0);
    /**
     * Every word keyed by groupId: words from children of the root are under "-1", deeper
     * satellites and groups are under their parent node id, and sensors are under the empty
     * string.
     */
    private static Map<String, List<QueryWord>> wordsGroupMap = new HashMap<>(0);

    // 加载卫星类型字典
    public static void loadCustomMachineDictionary(DmDictValueDTO originalDictValue,
            DmDictValueDTO productDictValue) {
        // Text-file entries load before the machine dictionaries; a failure there is only logged
        // and does not stop this load.
        loadCustomDictionaryFromTxt();
        List<QueryWord> queryWordList = new ArrayList<>();
        if (originalDictValue != null) {
            // Root calls pass no parent and an empty group id; original-dictionary words are
            // tagged image type 11 and product-dictionary words 21.
            queryWordList.addAll(getSatelliteWords(originalDictValue, null, 11, ""));
        }
        if (productDictValue != null) {
            queryWordList.addAll(getSatelliteWords(productDictValue, null, 21, ""));
        }
        // 添加字典
        for (QueryWord queryWord : queryWordList) {
            // Stored as the nature followed by frequency 2000, so HanLP tags a matched term with
            // this word's nature, the key segment later looks up in wordsMap.
            CustomDictionary.insert(queryWord.getWord(), queryWord.getNature() + " 2000");
        }
        List<QueryWord> satelliteSensorWords = new ArrayList<>();
        List<QueryWord> groupWords = new ArrayList<>();
        for (QueryWord item : queryWordList) {
            // Satellites and sensors go to wordsMap; every other word type goes to groupsMap.
            if (item.getWordType() == 0 || item.getWordType() == 1) {
                satelliteSensorWords.add(item);
            } else {
                groupWords.add(item);
            }
        }
        // The maps are reassigned, not merged, so each call drops the words of the previous load.
        wordsMap = satelliteSensorWords.stream()
                                       .collect(Collectors.groupingBy(QueryWord::getNature));
        groupsMap = groupWords.stream()
                              .collect(Collectors.groupingBy(QueryWord::getWord));
        wordsGroupMap = queryWordList.stream()
                                     .collect(Collectors.groupingBy(QueryWord::getGroupId));
    }

    // 分词校验
    public static QueryWordsFilter segment(String text) {
        QueryWordsFilter filter = new QueryWordsFilter();
        // Any of these thematic keywords routes the text to segmentThematic, which sets only image
        // type 71, place and layer, with no time or satellite filter.
        if (text.contains("解译") || text.contains("图斑") || text.contains("专题") || text.contains(
                "提取") || text.contains("变化") || text.contains("目标") || text.contains("调查") || text.contains(
                "国情") || text.contains("监测") || text.contains("检测") || text.contains("图层")) {
            return segmentThematic(text);
        } else {
            // Without a recognised time expression, product time defaults to the last seven days,
            // e.g. run on a Wednesday it spans the previous Wednesday to today. Dates pass through
            // yyyy/MM/dd strings before ImageDateUtil.parse.
            TimeRange timeRange = TimeNormalizerUtil.timeNormalizer(text);
            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
            if (timeRange == null) {
                TimeFilterDTO productTime = new TimeFilterDTO();
                productTime.setStartTime(ImageDateUtil.parse((LocalDate.now()
                                                                       .minusWeeks(1))
                                                                     .format(dateFormatter)));
                productTime.setEndTime(ImageDateUtil.parse(
                        (LocalDate.now())
                                .format(dateFormatter)));
                filter.setProductTime(productTime);
            } else {
                TimeFilterDTO timeFilter = new TimeFilterDTO();
                timeFilter.setStartTime(ImageDateUtil.parse((timeRange.getStartDate()
                                                                      .format(dateFormatter))));
                timeFilter.setEndTime(ImageDateUtil.parse(
                        (timeRange.getEndDate()
                                  .format(dateFormatter))));
                // A found range filters import time when the text mentions 接收 or 入库, otherwise
                // product time; only one of the two is set.
                if (text.contains("接收") || text.contains("入库")) {
                    filter.setImportTime(timeFilter);
                } else {
                    filter.setProductTime(timeFilter);
                }
            }
            // 分词
            List<String> satelliteNatures = new ArrayList<>();
            String place = "";
            List<SatelliteFilterDTO> satelliteArray = new ArrayList<>();
            List<String> groupIds = new ArrayList<>();
            // Starts at 21 and may change to 11 and back to 21 through the keyword checks after
            // the term loop.
            Integer imageType = 21;
            // Stays true only while every matched satellite, sensor and group has image type 11;
            // it is forced false below when nothing matched.
            boolean allOriginal = true;
            List<Term> termList = HanLP.segment(text);
            for (Term term : termList) {
                // Nature is checked before word text, so a term tagged with a satellite or sensor
                // code never reaches the group lookup.
                if (wordsMap.containsKey(term.nature.toString())) {
                    List<QueryWord> queryWordList = wordsMap.get(term.nature.toString());
                    for (QueryWord queryWord : queryWordList) {
                        // A satellite word is added once per name and image type, so the name word
                        // and code word of one satellite become two entries, each with an empty
                        // sensor list.
                        if (queryWord.getWordType() == 0 && ListUtil.find(satelliteArray,
                                f -> f.getImageType()
                                        .equals(queryWord.getImageType()) && f.getName()
                                        .equals(
                                                queryWord.getWord())) == null) {
                            if (!satelliteNatures.contains(queryWord.getNature())) {
                                satelliteNatures.add(queryWord.getNature());
                            }
                            SatelliteFilterDTO satellite = new SatelliteFilterDTO();
                            satellite.setName(queryWord.getWord());
                            satellite.setImageType(queryWord.getImageType());
                            satellite.setSensorArray(new ArrayList<>());
                            satelliteArray.add(satellite);
                            if (queryWord.getImageType() == 21) {
                                allOriginal = false;
                            }
                        } else if (queryWord.getWordType() == 1 && ListUtil.find(satelliteArray,
                                f -> f.getImageType()
                                        .equals(queryWord.getImageType()) && f.getName()
                                        .equals(
                                                queryWord.getSatellite())) != null) {
                            // A sensor attaches only to an entry named by its parent's code, so
                            // the satellite must appear earlier in the text than the sensor:
                            // satellite then sensor fills the sensor list, while sensor then
                            // satellite leaves it empty.
                            SatelliteFilterDTO satellite = ListUtil.find(satelliteArray,
                                    f -> f.getImageType()
                                            .equals(queryWord.getImageType()) && f.getName()
                                            .equals(
                                                    queryWord.getSatellite()));
                            satellite.getSensorArray()
                                     .add(queryWord.getWord());
                            if (queryWord.getImageType() == 21) {
                                allOriginal = false;
                            }
                        }
                    }
                } else if (groupsMap.containsKey(term.word)) {
                    List<QueryWord> queryWordList = groupsMap.get(term.word);
                    for (QueryWord queryWord : queryWordList) {
                        // Group ids are group-word natures, that is, dictionary node ids;
                        // duplicates are skipped.
                        if (!groupIds.contains(queryWord.getNature())) {
                            if (queryWord.getImageType() == 21) {
                                allOriginal = false;
                            }
                            groupIds.add(queryWord.getNature());
                        }
                    }
                } else {
                    // hanlp地名识别
                    if (term.nature.toString()
                                 .startsWith("ns")) {
                        place = term.word;
                    } else {
                        System.out.println(term.word + " -> " + term.nature);
                    }
                }
            }
            // With nothing matched, allOriginal would still be true and force type 11; clearing it
            // keeps the default 21.
            if (satelliteArray.size() == 0 && groupIds.size() == 0) {
                allOriginal = false;
            }
            // Product keywords are checked after this, so text containing both 原始 and 产品 ends as
            // 21.
            if (text.contains("原始") || allOriginal) {
                imageType = 11;
            }
            if (text.contains("DOM") || text.contains("产品") || text.contains("成果") || text.contains(
                    "正射")) {
                imageType = 21;
            }
            // Groups drive the result only when no satellite was named; when both were named, the
            // collected group ids are not used.
            if (satelliteArray.size() == 0) {
                // 查询无组分词
                if (groupIds.size() == 0) {
                    int imageTypeFinal = imageType;
                    // With neither satellites nor groups, every top-level group of the chosen
                    // image type is used, so a query naming only a time or place still gets a
                    // satellite list.
                    List<QueryWord> groupList = ListUtil.findAll(wordsGroupMap.get("-1"),
                            queryWord -> queryWord.getWordType() == 2 && queryWord.getImageType() == imageTypeFinal);
                    for (QueryWord item : groupList) {
                        if (!groupIds.contains(item.getNature())) {
                            groupIds.add(item.getNature());
                        }
                    }
                }
                // Expands the groups level by level into all satellites beneath them with the
                // chosen image type; each satellite's code is added to satelliteNatures once.
                List<QueryWord> satelliteWordsList = getChildSatelliteWords(groupIds, imageType);
                for (QueryWord queryWord : satelliteWordsList) {
                    if (!satelliteNatures.contains(queryWord.getNature())) {
                        satelliteNatures.add(queryWord.getNature());
                    }
                    SatelliteFilterDTO satellite = new SatelliteFilterDTO();
                    satellite.setName(queryWord.getWord());
                    satellite.setImageType(queryWord.getImageType());
                    satellite.setSensorArray(new ArrayList<>());
                    satelliteArray.add(satellite);
                }
            }
            filter.setImageType(imageType);
            filter.setPlace(place);
            filter.setSatelliteArray(satelliteArray);
            filter.setSatelliteNatures(satelliteNatures);
        }
        return filter;
    }

    /**
     * Image type is fixed at 71; place and layer come from the last term of each kind, and no time
     * filter is set.
     */
    public static QueryWordsFilter segmentThematic(String text) {
        QueryWordsFilter filter = new QueryWordsFilter();
        filter.setImageType(71);
        List<Term> termList = HanLP.segment(text);
        String place = "";
        String layer = "";
        for (Term term : termList) {
            if (term.nature.toString()
                         .startsWith("ns")) {
                place = term.word;
            } else if (term.nature.toString()
                              .startsWith("layer")) {
                layer = term.word;
            } else {
                System.out.println(term.word + " -> " + term.nature);
            }
        }
        filter.setPlace(place);
        filter.setLayer(layer);
        return filter;
    }

    // 递归获取字典数据返回QueryWord列表
    public static List<QueryWord> getSatelliteWords(DmDictValueDTO currentDictValue,
            DmDictValueDTO parentDictValue,
            Integer imageType, String parentGroupId) {
        List<QueryWord> wordsList = new ArrayList<>();
        // Group id is -1 when there is no parent or the parent group id is blank, otherwise the
        // parent node id. Root children receive "" and so get -1; their children receive "-1",
        // which is not blank, and so get their parent's id.
        String groupId = parentDictValue == null || StringUtil.isEmptyOrWhiteSpace(parentGroupId) ? "-1" : parentDictValue.getId()
                                                                         .toString();
        // A non-root node whose remark contains 卫星 is a satellite even if it has children, and its
        // children are not visited.
        if (StringUtil.isNotEmpty(currentDictValue.getRemark()) && currentDictValue.getRemark()
                                                                                   .contains("卫星")
                && parentDictValue != null) {
            // 卫星
            QueryWord queryWordName = new QueryWord(currentDictValue.getName(), currentDictValue.getCode(),
                    imageType, 0, currentDictValue.getCode(), groupId);
            wordsList.add(queryWordName);
            // Name and code become separate words sharing the node code as nature; when they are
            // equal, only one word is added.
            if (!currentDictValue.getName()
                                 .equals(currentDictValue.getCode())) {
                QueryWord queryWordCode = new QueryWord(currentDictValue.getCode(), currentDictValue.getCode(),
                        imageType, 0, currentDictValue.getCode(), groupId);
                wordsList.add(queryWordCode);
            }
            // Remark aliases share the satellite's nature, so an alias tagged by HanLP resolves to
            // the same wordsMap entry.
            wordsList.addAll(getFromRemark(currentDictValue, queryWordName.getNature(), imageType, 0,
                    currentDictValue.getCode(), groupId));
            return wordsList;
        } else if (currentDictValue.getChildren() != null && currentDictValue.getChildren()
                                                                             .size() != 0) {
            // Turns false as soon as any child returns a word that is not a sensor; a child
            // returning no words leaves it unchanged.
            boolean isAllSensor = true;
            for (DmDictValueDTO child : currentDictValue.getChildren()) {
                // The root passes an empty group id, so its children land in group -1.
                List<QueryWord> list = getSatelliteWords(child, currentDictValue, imageType,
                        parentDictValue == null ? "" : groupId);
                for (QueryWord item : list) {
                    // The break leaves only the inner scan; the child's words are still added
                    // below.
                    if (item.getWordType() != 1) {
                        isAllSensor = false;
                        break;
                    }
                }
                wordsList.addAll(list);
            }
                // 若所有子节点都是传感器，则加入卫星节点
                if (isAllSensor && ListUtil.find(wordsList,
                        queryWord -> queryWord.getWord()
                                              .equals(currentDictValue.getName())) == null) {
                    // The node itself becomes a satellite (type 0) when everything beneath it is a
                    // sensor and no word with its name was produced yet.
                    QueryWord satelliteWordName = new QueryWord(currentDictValue.getName(), currentDictValue.getCode(),
                            imageType, 0, currentDictValue.getCode(), groupId);
                    wordsList.add(satelliteWordName);
                    if (!currentDictValue.getName()
                                         .equals(currentDictValue.getCode())) {
                        QueryWord satelliteWordCode = new QueryWord(currentDictValue.getCode(),
                                currentDictValue.getCode(), imageType, 0, currentDictValue.getCode(), groupId);
                        wordsList.add(satelliteWordCode);
                    }
                    if (StringUtil.isNotEmpty(currentDictValue.getRemark())) {
                        wordsList.addAll(getFromRemark(currentDictValue, satelliteWordName.getNature(), imageType, 0,
                                currentDictValue.getCode(), groupId));
                    }
                }
                // A non-root node with any non-sensor beneath it becomes a group (type 2) whose
                // nature is its own id, the key getChildSatelliteWords follows to reach its
                // children.
                if (parentDictValue != null && !isAllSensor && ListUtil.find(wordsList,
                        queryWord -> queryWord.getWord()
                                              .equals(currentDictValue.getName())) == null) {
                    QueryWord queryWordName = new QueryWord(currentDictValue.getName(), currentDictValue.getId() + "",
                            imageType, 2, "", groupId);
                    wordsList.add(queryWordName);
                    if (!currentDictValue.getName()
                                         .equals(currentDictValue.getCode())) {
                        QueryWord queryWordCode = new QueryWord(currentDictValue.getCode(),
                                currentDictValue.getId() + "", imageType, 2, "", groupId);
                        wordsList.add(queryWordCode);
                    }
                    wordsList.addAll(getFromRemark(currentDictValue, queryWordName.getNature(), imageType, 2, "",
                            groupId));
                }
        } else {
            // 传感器并且没有子级
            if (parentDictValue != null) {
                // A leaf without the satellite remark is a sensor: its nature is its own code, its
                // satellite is the parent code that segment matches against, and its group id is
                // empty.
                QueryWord sensorWordName = new QueryWord(currentDictValue.getName(), currentDictValue.getCode(),
                        imageType, 1, parentDictValue.getCode(), "");
                wordsList.add(sensorWordName);
                if (!currentDictValue.getName()
                                     .equals(currentDictValue.getCode())) {
                    QueryWord sensorWordCode = new QueryWord(currentDictValue.getCode(), currentDictValue.getCode(),
                            imageType, 1, parentDictValue.getCode(), "");
                    wordsList.add(sensorWordCode);
                }
                if (StringUtil.isNotEmpty(currentDictValue.getRemark())) {
                    wordsList.addAll(getFromRemark(currentDictValue, sensorWordName.getNature(), imageType, 1,
                            parentDictValue.getCode(), ""));
                }
            } else {
                // A root with no children and no satellite remark yields no words.
                return wordsList;
            }
        }
        return wordsList;
    }

    /**
     * Collects type-0 words of the given image type directly under each group and recurses on
     * type-2 subgroups, using each group word's nature as the next key. E.g. group A holding
     * satellite S and subgroup B, where B holds satellite T, returns [S, T].
     */
    private static List<QueryWord> getChildSatelliteWords(List<String> groupIdList, Integer imageType) {
        List<QueryWord> satelliteWordsList = new ArrayList<>();
        List<String> childGroupList = new ArrayList<>();
        for (String groupId : groupIdList) {
            List<QueryWord> childWords = wordsGroupMap.get(groupId);
            for (QueryWord childWord : childWords) {
                if (!childWord.getImageType()
                              .equals(imageType)) {
                    continue;
                }
                if (childWord.getWordType() == 0) {
                    satelliteWordsList.add(childWord);
                }
                if (childWord.getWordType() == 2) {
                    childGroupList.add(childWord.getNature());
                }
            }
        }
        if (childGroupList.size() > 0) {
            satelliteWordsList.addAll(getChildSatelliteWords(childGroupList, imageType));
        }
        return satelliteWordsList;
    }

    // 将remark多个别名添加到字典中
    private static List<QueryWord> getFromRemark(DmDictValueDTO dictValueDTO, String nature, Integer imageType,
            Integer wordType,
            String satellite, String groupId) {
        List<QueryWord> wordsList = new ArrayList<>();
        if (StringUtil.isEmptyOrWhiteSpace(dictValueDTO.getRemark())) {
            return wordsList;
        }
        String remark = dictValueDTO.getRemark();
        // Both | and , separate aliases, e.g. remark X|Y,卫星 yields words X and Y; the literal 卫星
        // is only a marker and is not added.
        if (remark.contains("|")) {
            remark = remark.replace("|", ",");
        }
        String[] aliasNames = remark.split(",");
        for (String aliasName : aliasNames) {
            if (!"卫星".equals(aliasName)) {
                QueryWord queryWord = new QueryWord(aliasName, nature, imageType, wordType, satellite, groupId);
                wordsList.add(queryWord);
            }
        }
        return wordsList;
    }

    // 自定义词典
    private static void loadCustomDictionaryFromTxt() {
        try {
            URL resource;
            // A file under the working directory's hanlp folder takes precedence over the
            // classpath copy.
            File dictionaryFile = new File("hanlp/CustomDictionary.txt");
            if (dictionaryFile.exists() && dictionaryFile.isFile()) {
                log.info("读取自定义词典：" + dictionaryFile.getAbsolutePath());
                resource = dictionaryFile.toURI()
                                         .toURL();
            } else {
                resource = ResourceUtil.getResource("hanlp/CustomDictionary.txt");
                if (resource == null) {
                    log.error("自定义词典：CustomDictionary.txt不存在");
                    return;
                }
            }
            List<String> lines = FileUtil.readUtf8Lines(resource);
            for (String line : lines) {
                // Each line needs a word and a nature separated by single spaces; lines with fewer
                // tokens are skipped, extra tokens are ignored, and the frequency is always 2000.
                String[] split = line.split(" ");
                if (split.length < 2)
                    continue;
                String word = split[0];
                String nature = split[1];
                CustomDictionary.insert(word, nature + " 2000");
            }

        } catch (Exception e) {
            // Errors are logged, not thrown, so loadCustomMachineDictionary still loads the
            // machine words.
            log.error("加载自定义词典失败:" + e.getMessage(), e);
        }
    }
}
