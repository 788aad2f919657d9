/*
 * Builds a JSON push request that describes selected images, sends it to one of two external
 * systems chosen by systemID ("SC" or "JY"), and records the outcome. pushImageData queries the
 * business dataset for the requested data ids and builds a JSON entry per image keyed by data id.
 * Original images from the listed satellites are paired by name prefix, first within the batch and
 * then through getMatchDataIdList. completeDataPath then adds file paths, push posts the body and
 * writes an ImgPush row, and insertPushTask stores the task and one row per id. dataIdList and
 * dataIdDataMap are shared and mutated along the way, so pairing must finish before paths are
 * filled.
 */
package com.garralin.imagedb.apply.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.EnvironmentConfig;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.config.filemodel.constant.CatalogFileTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetMetaDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.FileDataService;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.geosrv.util.HttpClientUtil;
import com.garralin.imagedb.apply.dao.ImgPushDao;
import com.garralin.imagedb.apply.dto.push.ImagePushFilterDTO;
import com.garralin.imagedb.apply.entity.ImgPush;
import com.garralin.imagedb.apply.entity.ImgPushData;
import com.garralin.imagedb.apply.entity.ImgPushTask;
import com.garralin.imagedb.apply.service.ImagePushService;
import com.garralin.imagedb.apply.service.ImagePushTaskService;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dto.match.ImageMatchDataDTO;
import com.garralin.imagedb.dataset.entity.ImgDataset;
import com.garralin.imagedb.dataset.service.ImageDatasetService;
import com.garralin.imagedb.dataset.util.ImageDataMatchUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 影像数据推送服务实现
 */
@Service
public class ImagePushServiceImpl implements ImagePushService {

    private static final Logger log = LoggerFactory.getLogger(ImagePushServiceImpl.class);
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private DataSourceService dataSourceService;
    @Resource
    private ImageDatasetService imageDatasetService;
    @Resource
    private FileDataService fileDataService;
    @Resource
    private FileStorageService fileStorageService;
    @Resource
    private ImgPushDao imgPushDao;
    @Resource
    private GeoDatabaseService geoDatabaseService;
    @Resource
    private ImagePushTaskService imagePushTaskService;

    /**
     * Cached id of the tb_sample_data dataset; an empty value means it has not been resolved yet.
     * It is filled lazily by getSampleBusinessDatasetId and kept for the life of this Spring bean.
     */
    private String sampleBusinessDatasetId = "";

    /**
     * 推送影像数据
     *
     * @param filterDTO
     */
    @Override
    public ImgPush pushImageData(ImagePushFilterDTO filterDTO) {
        // Checked first because an empty id list would produce an empty query condition.
        if (filterDTO.getDataIdArray() == null || filterDTO.getDataIdArray().size() == 0) {
            throw new RuntimeException("请设置dataId！");
        }

        //1、查询影像DataId对应的数据
        List<String> filters = ListUtil.convertAll(filterDTO.getDataIdArray(), f -> String.format("%s = '%s'", "F_DATAID", String.valueOf(f).replace("'", "''")));
        // Each id becomes F_DATAID = 'id' with single quotes doubled, and the terms are joined
        // with or. For example, ids a and b'c give "F_DATAID = 'a' or F_DATAID = 'b''c'". Rows is
        // set to the id count so that one page can hold every requested row.
        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        queryFilterDTO.setReturnCount(true);
        queryFilterDTO.setReturnGeometry(true);
        queryFilterDTO.setRows(filterDTO.getDataIdArray().size());
        queryFilterDTO.setCondition(String.join(" or ", filters));
        String businessDatasetId = "";
        // getByValue returns null for an unknown value, which is rejected here before any query
        // runs.
        ImageDatasetTypeEnum imageDatasetType = ImageDatasetTypeEnum.getByValue(filterDTO.getImageType());
        if (imageDatasetType == null) {
            throw new RuntimeException("请设置ImageType！");
        }
        // Both sample types read the tb_sample_data feature class. Every other type reads the
        // business snapshot dataset.
        switch (imageDatasetType) {
            case ImageSampleImageDataset:
                //影像样本库
                businessDatasetId = getSampleBusinessDatasetId();
                break;
            case TileSampleImageDataset:
                //切片影像样本库
                businessDatasetId = getSampleBusinessDatasetId();
                break;
            default:
                //统一用快照库的
                businessDatasetId = imageDatasetService.getBusinessSnapshotDatasetId();
                break;
        }
        // An empty result throws before push, so no ImgPush or task row is written.
        DataQueryResult dataQueryResult = dataSourceService.queryData(businessDatasetId, queryFilterDTO);
        if (dataQueryResult == null
                || dataQueryResult.getData() == null
                || dataQueryResult.getData().size() == 0) {
            throw new RuntimeException("没有查询到影像数据");
        }
        //datasetId作为key（用于填充目录地址）
        Map<String, List<String>> datasetIdDataIdMap = new HashMap<>(0);
        //待查询目录的dataIdList集合
        List<String> dataIdList = new ArrayList<>();
        //dataId作为key（用于填充数据信息）
        Map<String, JSONObject> dataIdDataMap = new HashMap<>(0);
        // Request body. Which top-level keys it carries depends on systemID and the image type.
        JSONObject json = new JSONObject();
        // For JY with tile samples, the body carries SampleType 0 instead of taskId, type, module
        // and systemID.
        if ("JY".equals(filterDTO.getSystemID())
                && imageDatasetType == ImageDatasetTypeEnum.TileSampleImageDataset) {
            //解译系统的切片影像样本固定发送"SampleType":0
            json.put("SampleType", 0);
        } else {
            json.put("taskId", filterDTO.getTaskId());
            json.put("type", filterDTO.getType());
            json.put("module", filterDTO.getModule());
            json.put("systemID", filterDTO.getSystemID());
        }
        //待匹配的原始影像数据集合
        List<ImageMatchDataDTO> needMatchDataList = new ArrayList<>();
        // Each row is routed by type into one of three collections: dataIdList (ids whose files
        // come from the file catalog), datasetIdDataIdMap (processed ids grouped by dataset) or
        // needMatchDataList (originals still waiting for a partner).
        for (FeatureResult item : dataQueryResult.getData()) {
            // Read for every row even though only the processed branch uses it. toString is called
            // on it directly, so each row must carry this attribute.
            String datasetId = item.getAttributes().get("f_image_dataset_id").toString();
            String dataId, satellite, dataName;
            JSONObject data;
            switch (imageDatasetType) {
                case OriginalImageDataset:
                    //原始影像数据集类型
                    dataId = item.getAttributes().get("F_DATAID").toString();
                    Object tempObj = item.getAttributes().get("f_satellite");
                    satellite = tempObj == null ? "" : tempObj.toString();
                    // Only satellites in GF7_SATELLITE or ZY_SATELLITE are paired, compared
                    // case-insensitively. Any other original goes straight to dataIdList.
                    if (Arrays.stream(ImageDataMatchUtil.GF7_SATELLITE).anyMatch(f -> f.equalsIgnoreCase(satellite))
                            || Arrays.stream(ImageDataMatchUtil.ZY_SATELLITE).anyMatch(f -> f.equalsIgnoreCase(satellite))) {
                        //需要处理配对数据的原始影像
                        ImageMatchDataDTO needMatchData = new ImageMatchDataDTO();
                        needMatchData.setDataId(dataId);
                        tempObj = item.getAttributes().get("F_DATANAME");
                        dataName = tempObj == null ? "" : tempObj.toString();
                        log.info(String.format("原始影像[%s]匹配开始...", dataName));
                        // The pending list is searched for an image whose lowercased name starts
                        // with this image's prefix. The prefix itself is not lowercased here.
                        String dataNamePrefix = ImageDataMatchUtil.getDataNamePrefix(dataName, satellite);
                        ImageMatchDataDTO matchData = ListUtil.find(needMatchDataList, f -> f.getDataName().toLowerCase(Locale.ROOT)
                                .startsWith(dataNamePrefix));
                        // No partner yet, so the image is parked. break leaves only the switch:
                        // the row still gets its JSON entry below, which completeDataPath needs if
                        // getMatchDataIdList pairs it later. The image is not added to dataIdList
                        // here.
                        if (matchData == null) {
                            needMatchData.setDataName(dataName);
                            needMatchData.setSatellite(satellite);
                            needMatchData.setMatchDataNamePrefix(dataNamePrefix);
                            needMatchDataList.add(needMatchData);
                            log.info(String.format("原始影像[%s]进入待匹配区", dataName));
                            break;
                        } else {
                            log.info(String.format("原始影像[%s]匹配[%s]", dataName, matchData.getDataName()));
                            // Removing the partner keeps it out of getMatchDataIdList, so its id is
                            // added here. This row then falls through and is added to dataIdList as
                            // a directly paired image.
                            needMatchDataList.remove(matchData);
                            dataIdList.add(matchData.getDataId());
                        }
                    }
                    // Reached by originals that need no pairing and by a row whose partner was
                    // just found.
                    dataIdList.add(dataId);
                    break;
                case ProcessedImageDataset:
                    //已处理影像数据集类型，影像需通过datasetId分类处理
                    dataId = item.getAttributes().get("F_DATAID").toString();
                    // Ids are grouped per dataset so that completeDataPath runs one path query per
                    // dataset.
                    if (datasetIdDataIdMap.containsKey(datasetId)) {
                        List<String> list = datasetIdDataIdMap.get(datasetId);
                        list.add(dataId);
                    } else {
                        List<String> list = new ArrayList<>();
                        list.add(dataId);
                        datasetIdDataIdMap.put(datasetId, list);
                    }
                    break;
                case ImageSampleImageDataset:
                case TileSampleImageDataset:
                    //影像样本、切片影像样本（数据集F_DATANAME字段值一样，故不取）
                    dataId = item.getAttributes().get("F_DATAID".toLowerCase(Locale.ROOT)).toString();
                    dataIdList.add(dataId);
                    // The id is added before this check, but for any system other than JY the
                    // exception ends the whole push.
                    if (!"JY".equals(filterDTO.getSystemID())) {
                        throw new RuntimeException("不支持的影像数据集类型");
                    }
                    // Only the first sample row sets SceneType. It is 2 when scenetype contains
                    // "变化" or equals "2", and 1 otherwise. For example, "变化检测" gives 2, while "1"
                    // or a missing value gives 1.
                    if (!json.containsKey("SceneType")) {
                        //取首条数据的场景类型
                        int sceneType = 1;
                        Object sceneTypeObj = item.getAttributes().get("scenetype");
                        if (sceneTypeObj != null && sceneTypeObj.toString().contains("变化")) {
                            sceneType = 2;
                        }
                        if (sceneTypeObj != null && "2".equals(sceneTypeObj.toString())) {
                            sceneType = 2;
                        }
                        json.put("SceneType", sceneType);
                    }
                    // Also taken from the first row only; a missing value becomes "".
                    if (!json.containsKey("SampleScheme")) {
                        Object sampleSchemeObj = item.getAttributes().get("samplescheme");
                        json.put("SampleScheme", sampleSchemeObj == null ? "" : sampleSchemeObj.toString());
                    }
                    // Skips the per-item JSON below, so sample ids have no dataIdDataMap entry.
                    // completeDataPath therefore emits bare URLs for them, and insertPushTask
                    // falls back to an empty object.
                    continue;
                default:
                    throw new RuntimeException("不支持的影像数据集类型");

            }
            // JY entries get imageName; others get name and geometry; every entry gets dataId,
            // resolution and scenetime. A repeated data id overwrites the earlier entry.
            data = new JSONObject();
            if ("JY".equals(filterDTO.getSystemID())) {
                data.put("imageName", item.getAttributes().get("F_DATANAME"));
            } else {
                data.put("name", item.getAttributes().get("F_DATANAME"));
                data.put("geometry", item.getGeometry());
            }
            data.put("dataId", dataId);
            data.put("resolution", item.getAttributes().get("f_resolution"));
            data.put("scenetime", item.getAttributes().get("f_product_time"));
            dataIdDataMap.put(dataId, data);
        }
        //匹配数据
        if (needMatchDataList.size() > 0) {
            // Remaining unpaired originals are searched in the snapshot dataset, and pairs found
            // there are appended. The check below fails only when nothing at all is left.
            // Unmatched images are otherwise dropped, and getMatchDataIdList logs them.
            dataIdList.addAll(getMatchDataIdList(needMatchDataList, dataIdDataMap));
            if (dataIdList.size() == 0) {
                throw new RuntimeException("选中的数据均无可配对数据！");
            }
        }
        //填充数据文件
        JSONArray dataArray = completeDataPath(datasetIdDataIdMap, dataIdList, dataIdDataMap, filterDTO.getSystemID(), imageDatasetType);
        //将数据组装进json字符串
        switch (imageDatasetType) {
            // The array key depends on the target: SC uses dataArray, JY samples use dataList, and
            // JY processed images use imageList plus a fixed userId. For other system ids the
            // sample and processed cases add no array, but push rejects those ids anyway.
            case ImageSampleImageDataset:
            case TileSampleImageDataset:
                if ("SC".equals(filterDTO.getSystemID())) {
                    json.put("dataArray", dataArray);
                } else if ("JY".equals(filterDTO.getSystemID())) {
                    json.put("dataList", dataArray);
                }
                break;
            case ProcessedImageDataset:
                if ("SC".equals(filterDTO.getSystemID())) {
                    json.put("dataArray", dataArray);
                } else if ("JY".equals(filterDTO.getSystemID())) {
                    json.put("imageList", dataArray);
                    json.put("userId", "111111");
                }
                break;
            default:
                json.put("dataArray", dataArray);
        }
        // Processed ids are merged only after completeDataPath, so they are never looked up in the
        // file catalog. They still count toward the task record and get a data row there.
        datasetIdDataIdMap.values().forEach(dataIdList::addAll);
        //推送影像
        ImgPush imgPush = push(json, filterDTO, imageDatasetType);
        insertPushTask(imgPush, filterDTO, json.toJSONString(), dataIdList, dataIdDataMap);
        return imgPush;
    }

    /**
     * 填充数据路径
     *
     * @param dataIdDataMap
     * @param systemID
     * @param imageDatasetType
     */
    private JSONArray completeDataPath(Map<String, List<String>> datasetIdDataIdMap, List<String> dataIdList, Map<String, JSONObject> dataIdDataMap, String systemID, ImageDatasetTypeEnum imageDatasetType) {
        JSONArray dataArray = new JSONArray();
        //1、已处理影像路径填充
        for (String datasetId : datasetIdDataIdMap.keySet()) {
            QueryFilterDTO filter = new QueryFilterDTO();
            // Uses the same quoted F_DATAID terms as the main query. Only urihash and F_DATAID are
            // requested.
            filter.setCondition(String.join(" or ", ListUtil.convertAll(datasetIdDataIdMap.get(datasetId), f -> String.format("%s = '%s'", "F_DATAID", String.valueOf(f).replace("'", "''")))));
            filter.setFields("urihash,F_DATAID");
            // The render service URL comes from the geo dataset linked to the image dataset, not
            // from the image dataset itself.
            ImgDataset imgDataset = imageDatasetService.getImgDataset(datasetId);
            String geoDatasetId = imgDataset.getGeoDatasetId();
            DataQueryResult resultItem = dataSourceService.queryData(datasetId, filter);
            DatasetMetaDTO datasetMeta = dataSourceManager.getDatasetMeta(geoDatasetId);
            String serviceUrl = "";
            // serviceUrl stays "" when there is no metadata or renderer.
            if (datasetMeta != null && datasetMeta.getRender() != null) {
                serviceUrl = datasetMeta.getRender().getUrl();
            }
            for (FeatureResult item : resultItem.getData()) {
                String dataId = item.getAttributes().get("F_DATAID").toString();
                // The entry exists because every processed row got one in pushImageData. SC gets
                // dataPath, serviceUrl and objectId; JY gets only imagePath.
                JSONObject data = dataIdDataMap.get(dataId);
                if ("SC".equals(systemID)) {
                    data.put("dataPath", item.getAttributes().get("urihash"));
                    data.put("serviceUrl", serviceUrl);
                    data.put("objectId", item.getObjectId());
                } else if ("JY".equals(systemID)) {
                    data.put("imagePath", item.getAttributes().get("urihash"));
                }
                dataArray.add(data);
            }
        }

        //2、原始、样本切片等拆散地址处理
        Map<String, IFileStorage> serverIdUrlMap = new HashMap<>(0);
        //通过dataId查询存储服务ID、文件目录
        if (dataIdList.size() > 0) {
            // A single catalog lookup covers every id in dataIdList, including matched partners.
            List<DmFileData> fileDataList = fileDataService.getFileDataList(dataIdList);
            for (DmFileData item : fileDataList) {
                String dataId = item.getDataId();
                List<FileDataUnit> files = JSONArray.parseArray(item.getCatalogFiles(), FileDataUnit.class);
                // SC originals list every file under the main path, recursively. Backslashes
                // become slashes, and an empty path is treated as "/". onlyKeyFile is false, so
                // non-main files are included.
                if ("SC".equals(systemID)
                        && imageDatasetType == ImageDatasetTypeEnum.OriginalImageDataset) {
                    //都以目录形式获取路径
                    String finalDir = StringUtil.isEmptyOrWhiteSpace(item.getMainPath()) ? "/" : item.getMainPath().replace("\\", "/");
                    List<String> fileListPaths = getFilePaths(serverIdUrlMap, item.getServerId(), finalDir, files, false);
                    JSONObject data = dataIdDataMap.get(dataId);
                    data.put("files", fileListPaths);
                    dataArray.add(data);
                } else {

                    // Other cases use only the catalog's main file. Its URL is the storage URL
                    // combined with the file location. When the storage cannot be opened, the
                    // file's source location is used instead. That failure is not cached, so the
                    // next item with the same server tries again.
                    FileDataUnit file = ListUtil.find(files, FileDataUnit::isMainFile);
                    String url = "";
                    if (!serverIdUrlMap.containsKey(item.getServerId())) {
                        IFileStorage fileStorage = null;
                        try {
                            fileStorage = fileStorageService.openFileStorage(item.getServerId());
                        } catch (Exception e) {
                            log.error("获取文件存储服务失败！", e);
                        }
                        if (fileStorage == null) {
                            url = file.getFileSourceLocation();
                        } else {
                            serverIdUrlMap.put(item.getServerId(), fileStorage);
                            url = fileStorage.combinePaths(fileStorage.getStorageUrl(), file.getFileLocation());
                        }
                    } else {
                        IFileStorage fileStorage = serverIdUrlMap.get(item.getServerId());
                        url = fileStorage.combinePaths(fileStorage.getStorageUrl(), file.getFileLocation());
                    }
                    // JY receives plain URL strings; others get the URL as dataPath on the item's
                    // JSON.
                    if ("JY".equals(systemID)) {
                        dataArray.add(url);
                    } else {
                        JSONObject data = dataIdDataMap.get(dataId);
                        data.put("dataPath", url);
                        dataArray.add(data);
                    }
                }
            }
        }

        return dataArray;
    }

    /**
     * 影像推送
     *
     * @param filterDTO
     * @param imageDatasetType
     * @return
     */
    private ImgPush push(JSONObject json, ImagePushFilterDTO filterDTO, ImageDatasetTypeEnum imageDatasetType) {
        // systemID selects the configuration key for the base URL. Any other value throws before
        // an ImgPush row exists.
        String property = "";
        if ("SC".equals(filterDTO.getSystemID())) {
            property = "project.push-image-product-url";
        } else if ("JY".equals(filterDTO.getSystemID())) {
            property = "project.push-image-interpret-url";
        } else {
            throw new RuntimeException("无效的系统标识：" + filterDTO.getSystemID());
        }
        // The literal is used only when the property is unset. A trailing slash is appended so
        // that each endpoint path is added as a new segment.
        String url = EnvironmentConfig.getProperty(property, "http://203.0.113.10:9220/push-service/");
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        log.info("推送影像数据URL：{}", url);

        //日志记录实体
        ImgPush imgPush = new ImgPush();
        // A 32-character id from a random UUID with its dashes removed. insertPushTask reuses it
        // as the task id to link the two records.
        imgPush.setId(UUID.randomUUID().toString().replace("-", ""));
        // Records only the requested ids, not matched partners.
        imgPush.setDataIds(String.join(",", filterDTO.getDataIdArray()));
        // String concatenation turns a null taskId into the text "null".
        imgPush.setTaskId(filterDTO.getTaskId() + "");
        imgPush.setType(filterDTO.getType());
        imgPush.setModule(filterDTO.getModule());
        imgPush.setSystemId(filterDTO.getSystemID());
        imgPush.setPushTime(new Date());
        imgPush.setMsg("");

        String jsonStr = json.toJSONString();
        log.info("开始推送影像数据...");
        log.info("推送影像数据参数：" + jsonStr);
        //保存接口返回的内容（最多500字符），用于失败后查问题
        String result = "";
        try {
            Map<String, String> header = new HashMap<>(0);
            header.put("Content-Type", "application/json;charset=UTF-8");
            if ("SC".equals(filterDTO.getSystemID())) {
                result = HttpClientUtil.doPostJson(String.format("%srs/dataSource/add", url), jsonStr, header, 30000);
            } else if ("JY".equals(filterDTO.getSystemID())) {
                // Only tile samples and processed images have JY endpoints. Other types throw
                // inside the try, so the catch turns them into a stored failed push.
                switch (imageDatasetType) {
                    case TileSampleImageDataset:
                        result = HttpClientUtil.doPostJson(String.format("%sopenApi/outsideSampleImport", url), jsonStr, header, 30000);
                        break;
                    case ProcessedImageDataset:
                        result = HttpClientUtil.doPostJson(String.format("%sopenApi/imageDataImportNew", url), jsonStr, header, 30000);
                        break;
                    default:
                        throw new RuntimeException("不支持推送" + imageDatasetType.getDesc() + "至解译系统！");

                }
            }
        } catch (Exception e) {
            // Any exception leads here: success is false, msg is the exception message, and the
            // row is inserted with no response extension.
            log.error("推送影像数据失败！", e);
            imgPush.setSuccess(ConstantsValue.FALSE_VALUE);
            imgPush.setMsg(e.getMessage());
            imgPushDao.insert(imgPush);
            return imgPush;
        }
        // Keeps at most the first 500 characters of the response.
        imgPush.setExtension(result.length() > 500 ? result.substring(0, 500) : result);
        JSONObject resultJson = null;
        try {
            // A response that is not JSON is only logged. resultJson stays null, which leads to
            // the failure path with an empty msg.
            resultJson = JSONObject.parseObject(result);
        } catch (Exception e) {
            log.error("解析推送结果失败！", e);
        }
        // Success requires a JSON body with an integer code of 200. Calling equals on
        // Integer.valueOf(200) avoids unboxing a missing code.
        if (resultJson != null && Integer.valueOf(200).equals(resultJson.getInteger("code"))) {
            log.info("推送影像数据成功！");
            imgPush.setSuccess(ConstantsValue.TRUE_VALUE);
            imgPushDao.insert(imgPush);
            return imgPush;
        }

        log.error("推送影像数据失败！");
        imgPush.setSuccess(ConstantsValue.FALSE_VALUE);
        // The failure message is the response's msg field, if any.
        imgPush.setMsg(resultJson == null ? "" : resultJson.getString("msg"));
        imgPushDao.insert(imgPush);
        return imgPush;
    }

    /**
     * 记录推送任务（请求及推送记录保存的返回内容）及推送的影像数据
     */
    private void insertPushTask(ImgPush imgPush, ImagePushFilterDTO filterDTO, String request, List<String> dataIdList, Map<String, JSONObject> dataIdDataMap) {
        ImgPushTask task = new ImgPushTask();
        task.setFId(imgPush.getId());
        task.setFName(filterDTO.getTaskId());
        task.setFAcceptor(filterDTO.getSystemID());
        task.setFImagetype(filterDTO.getImageType());
        task.setFPushtime(imgPush.getPushTime());
        task.setFDatacount(dataIdList.size());
        task.setFSuccess(imgPush.getSuccess());
        task.setFMsg(imgPush.getMsg());
        task.setFRequest(request);
        task.setFResponse(imgPush.getExtension());
        imagePushTaskService.insertTask(task);
        // Ids without a JSON entry, such as samples, get an empty object, so their stored name is
        // null. The name comes from imageName for JY entries and from name otherwise.
        imagePushTaskService.insertData(ListUtil.convertAll(dataIdList, f -> {
            JSONObject item = dataIdDataMap.getOrDefault(f, new JSONObject());
            ImgPushData data = new ImgPushData();
            data.setFId(UUID.randomUUID().toString().replace("-", ""));
            data.setFDataid(f);
            data.setFDataname(item.getString(item.containsKey("imageName") ? "imageName" : "name"));
            data.setFImagetype(filterDTO.getImageType());
            data.setFTaskid(task.getFId());
            return data;
        }));
    }

    /**
     * Looks up tb_sample_data in the business snapshot data source on first use. Assert.notNull
     * throws IllegalArgumentException when it is not found, leaving the cache empty so the next
     * call retries.
     */
    private String getSampleBusinessDatasetId() {
        if (StringUtil.isEmptyOrWhiteSpace(sampleBusinessDatasetId)) {
            DataSourceDTO targetDatabase = imageDatasetService.getBusinessSnapshotDataSource();
            DatasetDTO datasetDTO = geoDatabaseService.getDatasetDetail(
                    targetDatabase,
                    DatasetTypeEnum.FeatureClass,
                    "tb_sample_data"
            );
            Assert.notNull(datasetDTO, "数据源连接失败！");
            sampleBusinessDatasetId = datasetDTO.getId();
        }
        return sampleBusinessDatasetId;
    }

    /**
     * 获取文件路径
     *
     * @param serverIdUrlMap
     * @param serviceId
     * @param parentDir
     * @param fileList
     * @return
     */
    private List<String> getFilePaths(Map<String, IFileStorage> serverIdUrlMap, String serviceId, String parentDir, List<FileDataUnit> fileList, Boolean onlyKeyFile) {
        // Takes the files whose parent directory, with backslashes normalized, equals parentDir,
        // then recurses into each folder entry using its own location as the new parent. For
        // example, with parentDir "/a" and folder "/a/b" holding "/a/b/c.tif", the output is the
        // URL of "/a/b" followed by that of "/a/b/c.tif". When onlyKeyFile is true, non-main
        // folders are skipped and not entered.
        List<String> filePaths = new ArrayList<>();
        List<FileDataUnit> files = ListUtil.findAll(fileList, f -> FileUtil.getDirectoryName(f.getFileLocation()).replace("\\", "/").equals(parentDir));
        for (FileDataUnit file : files) {
            if (onlyKeyFile && !file.isMainFile()) {
                continue;
            }
            String url = "";
            if (!serverIdUrlMap.containsKey(serviceId)) {
                IFileStorage fileStorage = null;
                try {
                    fileStorage = fileStorageService.openFileStorage(serviceId);
                } catch (Exception e) {
                    log.error("获取文件存储服务失败！", e);
                }
                if (fileStorage == null) {
                    url = file.getFileSourceLocation();
                } else {
                    serverIdUrlMap.put(serviceId, fileStorage);
                    url = fileStorage.combinePaths(fileStorage.getStorageUrl(), file.getFileLocation());
                }
            } else {
                IFileStorage fileStorage = serverIdUrlMap.get(serviceId);
                url = fileStorage.combinePaths(fileStorage.getStorageUrl(), file.getFileLocation());
            }
            filePaths.add(url);
            if (file.getCatalogFileType() == CatalogFileTypeEnum.SingleFolder
                    || file.getCatalogFileType() == CatalogFileTypeEnum.FolderWithChildren) {
                String curParentDir = file.getFileLocation().replace("\\", "/");
                filePaths.addAll(getFilePaths(serverIdUrlMap, serviceId, curParentDir, fileList, onlyKeyFile));
            }
        }
        return filePaths;
    }


    /**
     * 查询待匹配原始影像的配对数据，返回配对成功的dataId
     *
     * @param dataIdDataMap
     * @return
     */
    private List<String> getMatchDataIdList(List<ImageMatchDataDTO> needMatchDataList, Map<String, JSONObject> dataIdDataMap) {
        // Builds one LIKE term per pending prefix, with quotes doubled; %% in the format yields a
        // literal %. The terms are restricted to original images. For example, prefixes p1 and p2
        // give "f_image_type = N and (lower(F_DATANAME) like 'p1%' or lower(F_DATANAME) like
        // 'p2%')", where N is the original type value.
        List<String> dataIdList = new ArrayList<>();
        List<String> conditionList = new ArrayList<>();
        for (ImageMatchDataDTO item : needMatchDataList) {
            String condition = String.format("lower(%s) like '%s%%'", "F_DATANAME", String.valueOf(item.getMatchDataNamePrefix()).replace("'", "''"));
            conditionList.add(condition);
        }
        String condition = String.join(" or ", conditionList);
        condition = String.format("f_image_type = %d and (%s)", ImageDatasetTypeEnum.OriginalImageDataset.getValue(), condition);
        log.info(String.format("匹配数据查询条件：%s", condition));
        // Pages of 10000 rows are read while each page comes back full. For example, 10003 matches
        // take two queries; exactly 10000 take two as well, the second one empty.
        int rows = 10000;
        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        queryFilterDTO.setReturnGeometry(true);
        queryFilterDTO.setCondition(condition);
        queryFilterDTO.setRows(rows);
        int count = rows, pageIndex = 0;
        while (count == rows) {
            queryFilterDTO.setPageIndex(pageIndex);
            pageIndex++;
            DataQueryResult dataQueryResult = dataSourceService.queryData(imageDatasetService.getBusinessSnapshotDatasetId(), queryFilterDTO);
            if (dataQueryResult == null
                    || dataQueryResult.getData() == null
                    || dataQueryResult.getData().size() <= 0) {
                count = 0;
            } else {
                count = dataQueryResult.getData().size();
                for (FeatureResult item : dataQueryResult.getData()) {
                    String dataId = item.getAttributes().get("F_DATAID").toString();
                    Object tempObj = item.getAttributes().get("f_satellite");
                    String satellite = tempObj == null ? "" : tempObj.toString();
                    tempObj = item.getAttributes().get("F_DATANAME");
                    String dataName = tempObj == null ? "" : tempObj.toString();
                    String dataNamePrefix = ImageDataMatchUtil.getDataNamePrefix(dataName, satellite);
                    ImageMatchDataDTO matchData = ListUtil.find(needMatchDataList, f -> f.getDataName().toLowerCase(Locale.ROOT).startsWith(dataNamePrefix));
                    // On a match, both ids are added and the pending image is removed so it pairs
                    // only once. The partner gets a non-JY style JSON entry so that
                    // completeDataPath can fill its path.
                    if (matchData != null) {
                        dataIdList.add(matchData.getDataId());
                        dataIdList.add(dataId);
                        log.info(String.format("原始影像[%s]匹配[%s]", dataName, matchData.getDataName()));
                        needMatchDataList.remove(matchData);
                        JSONObject data = new JSONObject();
                        data.put("name", item.getAttributes().get("F_DATANAME"));
                        data.put("geometry", item.getGeometry());
                        data.put("dataId", dataId);
                        data.put("resolution", item.getAttributes().get("f_resolution"));
                        data.put("scenetime", item.getAttributes().get("f_product_time"));
                        dataIdDataMap.put(dataId, data);
                    }
                }
            }
        }

        // Images still unpaired are logged and left out of the result, though their JSON entries
        // remain in dataIdDataMap.
        for (ImageMatchDataDTO item : needMatchDataList) {
            log.warn(String.format("原始影像[%s]未匹配到，不发送", item.getDataName()));
        }

        return dataIdList;
    }

}
