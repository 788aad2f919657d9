/*
 * Queries image-sample records held in one feature class of the business snapshot data source, and
 * serves their files for download. Filter DTOs are turned into a SQL-style where clause and passed
 * to the data-source service. Each returned feature becomes an ImageResult with a chosen set of
 * attributes, a readable size and a list of field labels. The resolved dataset id is cached in a
 * field that every query shares. A download check hands out a permit for each data id. The
 * download method takes that permit back and either delegates the download or builds a zip on the
 * current HTTP response, putting image files from the sample's img sub-dataset next to the main
 * file.
 */
package com.garralin.imagedb.dataset.service.impl;

import cn.hutool.core.util.NumberUtil;

import com.alibaba.fastjson.JSONArray;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.config.filemodel.constant.CatalogFileTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.FileDataService;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dto.query.FileDataDownloadCheckResultDTO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryResult;
import com.garralin.imagedb.dataset.dto.query.ImageRangeDTO;
import com.garralin.imagedb.dataset.dto.query.ImageResult;
import com.garralin.imagedb.dataset.dto.query.ImageSampleFilterDTO;
import com.garralin.imagedb.dataset.dto.query.ImageSampleQueryFilterDTO;
import com.garralin.imagedb.dataset.dto.query.TimeFilterDTO;
import com.garralin.imagedb.dataset.entity.ImgDataset;
import com.garralin.imagedb.dataset.service.ImageDatasetService;
import com.garralin.imagedb.dataset.service.ImageSampleQueryService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 影像样本查询
 */
@Service
public class ImageSampleQueryServiceImpl implements ImageSampleQueryService {
    private static final Logger log = LoggerFactory.getLogger(ImageSampleQueryServiceImpl.class);

    @Resource
    private ImageDatasetService imageDatasetService;
    @Resource
    private DataSourceService dataSourceService;
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private GeoDatabaseService geoDatabaseService;
    @Resource
    private FileDataService fileDataService;
    @Resource
    private FileStorageService fileStorageService;

    /**
     * 业务快照数据集ID
     */
    private String businessDatasetId = "";

    /**
     * Runs one paged, counted spatial and attribute query against the sample feature class and
     * maps each feature. The result also carries the dataset's range render and the column labels
     * for the requested image and scene types.
     */
    @Override
    public ImageQueryResult queryByGeometry(ImageSampleQueryFilterDTO filterDTO) {

        // The scene type is required here because later steps call contains on it when choosing
        // attributes and labels, and it also becomes a scenetype condition.
        if (StringUtil.isEmptyOrWhiteSpace(filterDTO.getSceneType())) {
            throw new RuntimeException("请选择样本类型");
        }
        ImageQueryResult queryResult = new ImageQueryResult();

        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        queryFilterDTO.setReturnCount(true);
        queryFilterDTO.setReturnGeometry(true);
        queryFilterDTO.setRows(filterDTO.getRows());
        queryFilterDTO.setPageIndex(filterDTO.getPageIndex());
        // A blank geometry adds nothing, so the list stays empty rather than holding an empty
        // geometry string.
        List<String> geometryList = new LinkedList<>();
        if (StringUtil.isNotEmpty(filterDTO.getGeometry())) {
            geometryList.add(filterDTO.getGeometry());
        }
        queryFilterDTO.setGeometryList(geometryList);
        // When the caller gives no spatial relation, the query defaults to Intersects.
        queryFilterDTO.setRelation(filterDTO.getRelation() == null ? SpatialRelationType.Intersects : filterDTO.getRelation());
        queryFilterDTO.setCondition(getImageQueryCondition(filterDTO));
        //队影像类型 设置查询结果属性值号
        ImageDatasetTypeEnum imageType = ImageDatasetTypeEnum.getByValue(filterDTO.getImageType());

        // The first call to getBusinessDatasetId resolves the dataset id and caches it; later
        // queries reuse the cached value.
        DataQueryResult dataQueryResult = dataSourceService.queryData(getBusinessDatasetId(), queryFilterDTO);
        queryResult.setTotal(dataQueryResult.getTotal());
        queryResult.setData(new ArrayList<>());
        if (dataQueryResult.getData() != null && dataQueryResult.getData().size() > 0) {
            for (FeatureResult item : dataQueryResult.getData()) {
                ImageResult imageResult = new ImageResult();
                // Attribute keys come back in lower case, so the code lowercases the upper-case
                // names with Locale.ROOT, which keeps the result the same under any default
                // locale. Each feature must carry f_image_dataset_id and f_dataid, or toString has
                // nothing to work on.
                imageResult.setDatasetId(item.getAttributes().get("f_image_dataset_id").toString());
                imageResult.setDataId(item.getAttributes().get("F_DATAID".toLowerCase(Locale.ROOT)).toString());
                imageResult.setAttributes(convertImageQueryResultAttributes(imageType, item,filterDTO.getSceneType()));

                imageResult.setGeometry(item.getGeometry());
                imageResult.setRecycled(false);
                queryResult.getData().add(imageResult);
            }
        }

        queryResult.setRangeRender(dataSourceManager.getDatasetRender(getBusinessDatasetId()));
        queryResult.setFields(getReturnFields(imageType,filterDTO.getSceneType()));

        return queryResult;
    }

    /**
     * Collects every matching f_dataid and objectid without geometry or a count, reading pages of
     * 10000 rows until a page comes back short or empty.
     */
    @Override
    public ImageRangeDTO queryDataIds(ImageSampleQueryFilterDTO filterDTO) {
        if (StringUtil.isEmptyOrWhiteSpace(filterDTO.getSceneType())) {
            throw new RuntimeException("请选择样本类型");
        }
        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        queryFilterDTO.setReturnCount(false);
        queryFilterDTO.setReturnGeometry(false);
        queryFilterDTO.setRows(10000);
        List<String> geometryList = new LinkedList<>();
        if (StringUtil.isNotEmpty(filterDTO.getGeometry())) {
            geometryList.add(filterDTO.getGeometry());
        }
        queryFilterDTO.setGeometryList(geometryList);
        queryFilterDTO.setRelation(filterDTO.getRelation() == null ? SpatialRelationType.Intersects : filterDTO.getRelation());
        queryFilterDTO.setCondition(getImageQueryCondition(filterDTO));

        ImageRangeDTO imageRangeDTO = new ImageRangeDTO();
        // The count starts at the page size so the loop body runs at least once.
        long count = 10000;
        int pageIndex = 0;
        List<String> dataIds = new ArrayList<>();
        List<String> objectIds = new ArrayList<>();
        // For example, 25000 matches read pages 0 and 1 in full, then 5000 rows from page 2, and
        // the loop stops. Exactly 20000 matches read an empty page 2, which sets the count to 0.
        while (count == 10000) {
            queryFilterDTO.setPageIndex(pageIndex);
            DataQueryResult dataQueryResult = dataSourceService.queryData(getBusinessDatasetId(), queryFilterDTO);
            if (dataQueryResult.getData() != null && dataQueryResult.getData().size() > 0) {
                count = dataQueryResult.getData().size();
                pageIndex++;
                for (FeatureResult item : dataQueryResult.getData()) {
                    dataIds.add(item.getAttributes().get("F_DATAID".toLowerCase(Locale.ROOT)).toString());
                    objectIds.add(item.getAttributes().get("objectid").toString());
                }
            } else {
                count = 0;
            }
        }

        imageRangeDTO.setDataIdArray(dataIds);
        imageRangeDTO.setObjectIdArray(objectIds);
        imageRangeDTO.setRangeRender(dataSourceManager.getDatasetRender(getBusinessDatasetId()));
        return imageRangeDTO;
    }

    /**
     * Fetches the records for a known list of data ids in a single page. The row limit equals the
     * list size, so every id can come back at once; the attributes and labels are chosen by the
     * given image and scene types.
     */
    @Override
    public ImageQueryResult queryByDataIds(Integer imageType,String sceneType, List<String> dataIdArray) {
        if (StringUtil.isEmptyOrWhiteSpace(sceneType)) {
            throw new RuntimeException("请指定样本类型");
        }
        if (imageType == null) {
            throw new RuntimeException("请指定影像类型");
        }
        ImageDatasetTypeEnum imageTypeEnum = ImageDatasetTypeEnum.getByValue(imageType);
        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        queryFilterDTO.setReturnCount(false);
        queryFilterDTO.setReturnGeometry(false);
        queryFilterDTO.setRows(dataIdArray.size());
        // The ids are joined with or. For example, ["a1", "b'2"] becomes f_dataid = 'a1' or
        // f_dataid = 'b''2'.
        queryFilterDTO.setCondition(String.join(" or ", ListUtil.convertAll(dataIdArray, dataId ->
                String.format("%s = '%s'", "F_DATAID".toLowerCase(Locale.ROOT), escapeSqlValue(dataId)))));

        ImageQueryResult queryResult = new ImageQueryResult();
        DataQueryResult dataQueryResult = dataSourceService.queryData(getBusinessDatasetId(), queryFilterDTO);
        queryResult.setTotal(dataQueryResult.getTotal());
        queryResult.setData(new ArrayList<>());
        if (dataQueryResult.getData() != null && dataQueryResult.getData().size() > 0) {
            for (FeatureResult item : dataQueryResult.getData()) {
                ImageResult imageResult = new ImageResult();
                imageResult.setDatasetId(item.getAttributes().get("f_image_dataset_id").toString());
                imageResult.setDataId(item.getAttributes().get("F_DATAID".toLowerCase(Locale.ROOT)).toString());

                imageResult.setAttributes(convertImageQueryResultAttributes(imageTypeEnum, item,sceneType));
                imageResult.setGeometry(item.getGeometry());
                imageResult.setRecycled(false);
                queryResult.getData().add(imageResult);
            }
        }

        queryResult.setRangeRender(dataSourceManager.getDatasetRender(getBusinessDatasetId()));
        queryResult.setFields(getReturnFields(imageTypeEnum,sceneType));

        return queryResult;
    }

    /**
     * Asks the file-data service, for each id on its own, whether its file data can be downloaded.
     * A null or empty list gives an empty result.
     */
    @Override
    public List<FileDataDownloadCheckResultDTO> checkSampleDataCanDownload(List<String> dataIdArray) {
        if (dataIdArray == null || dataIdArray.size() == 0) {
            return new ArrayList<>();
        }
        List<FileDataDownloadCheckResultDTO> checkResultList = new ArrayList<>();
        for (String dataId : dataIdArray) {
            FileDataDownloadCheckResultDTO checkResult = new FileDataDownloadCheckResultDTO();
            checkResult.setDataId(dataId);
            // The permit is the data id with "_p" added; downloadImageDataByPermit removes these
            // two characters to get the id back.
            checkResult.setPermit(dataId + "_p");
            // An exception is caught per id, so one failing id is marked as not downloadable, with
            // the error text, and the other ids are still checked.
            try {
                boolean canDownload = fileDataService.fileDataUnitDownloadCheck(dataId, null);
                checkResult.setCanDownload(canDownload);
            } catch (Exception e) {
                checkResult.setCanDownload(false);
                log.error(e.getMessage(), e);
                checkResult.setMessage("无法下载：" + e.getMessage());
            }
            checkResultList.add(checkResult);
        }
        return checkResultList;
    }

    /**
     * Downloads one sample's data. Tile samples are handed straight to the file-data service.
     * Whole-image samples are handed over too when their catalog already has an img folder;
     * otherwise the zip is built here with the image files added.
     */
    @Override
    public void downloadImageDataByPermit(String permit) {
        // Removes the two-character "_p" suffix, so "abc_p" gives "abc". The permit must be at
        // least two characters long.
        String dataId = permit.substring(0, permit.length() - 2);
        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        // This filter is used again below against the img mosaic sub-dataset, so both lookups
        // match on the same data id.
        queryFilterDTO.setCondition(String.format("%s = '%s'", "F_DATAID".toLowerCase(Locale.ROOT), escapeSqlValue(dataId)));
        DataQueryResult dataQueryResult = dataSourceService.queryData(getBusinessDatasetId(), queryFilterDTO);
        if (dataQueryResult == null || dataQueryResult.getData() == null || dataQueryResult.getData().size() == 0) {
            throw new RuntimeException("样本总集中没有查询到该样本数据");
        }
        // Only the first matching record is used.
        FeatureResult item = dataQueryResult.getData().get(0);
        Object imageTypeObj = item.getAttributes().get("f_image_type");
        if (imageTypeObj == null || StringUtil.isEmptyOrWhiteSpace(imageTypeObj.toString())) {
            throw new RuntimeException("样本总集中未记录样本数据的影像类型");
        }
        String imageDatasetId = item.getAttributes().get("f_image_dataset_id").toString();
        // The stored f_image_type text is parsed as an integer and mapped to the dataset type
        // enum; other types fall to the default case and nothing is downloaded.
        ImageDatasetTypeEnum imageType = ImageDatasetTypeEnum.getByValue(Integer.valueOf(imageTypeObj.toString()));
        switch (imageType) {
            case TileSampleImageDataset: {
                // 切图样本直接下载
                fileDataService.downloadFileDataUnit(dataId, null);
            }
            break;
            case ImageSampleImageDataset: {
                // 整图样本判断 是否已有img文件夹
                boolean needAddImg = false;
                DmFileData fileData = fileDataService.getFileData(dataId);
                // The record's catalog is a JSON array of file units, each with a location
                // relative to the storage root.
                List<FileDataUnit> files = JSONArray.parseArray(fileData.getCatalogFiles(), FileDataUnit.class);
                // A unit counts as the img folder when its location ends in "/img", with or
                // without a trailing slash.
                FileDataUnit imgDataUnit = ListUtil.find(files, f -> f.getFileLocation().endsWith("/img") || f.getFileLocation().endsWith("/img/"));
                if (imgDataUnit == null) {
                    needAddImg = true;
                } else {
                    List<FileDataUnit> imgFiles = ListUtil.findAll(files, f -> f.getFileLocation().startsWith(imgDataUnit.getFileLocation()));
                    if (imgFiles.size() == 0) {
                        needAddImg = true;
                    }
                }
                if (!needAddImg) {
                    // 目录中已有img文件夹
                    fileDataService.downloadFileDataUnit(dataId, null);
                } else {
                    // 目录中没有img文件夹  需要从样本子集中查询
                    ImgDataset imgDataset = imageDatasetService.getImgDataset(imageDatasetId);
                    if (imgDataset == null) {
                        throw new RuntimeException("影像数据集不存在");
                    }
                    // The storage node is chosen by the server id of the file data, and its URL is
                    // the root for every path built below.
                    String serverId =  fileData.getServerId();
                    IFileStorage fileStorage = fileStorageService.openFileStorage(serverId);
                    if (fileStorage == null) {
                        throw new RuntimeException("未找到对应存储节点！");
                    }
                    String url = fileStorage.getStorageUrl();

                    // 文件全路径列表
                    List<IFileset> downloadPaths = new ArrayList<>();
                    // Every catalog unit that exists in storage is added. Folders marked
                    // FolderWithChildren also add all their descendants, so the same fileset can
                    // appear more than once; downloadSampleData removes the repeats.
                    files.forEach(unit -> {
                        String filePath = fileStorage.combinePaths(url, unit.getFileLocation());
                        if (fileStorage.fileExist(filePath)) {
                            downloadPaths.add(fileStorage.getFile(filePath));
                            if (unit.getCatalogFileType() == CatalogFileTypeEnum.FolderWithChildren) {
                                downloadPaths.addAll(getWholePath(fileStorage.getFile(filePath)));
                            }
                        }
                    });
                    // The sample's main path under the storage root; the zip step uses it to make
                    // entry names relative.
                    String downloadPath = fileStorage.combinePaths(url,fileData.getMainPath());

                    // The image dataset maps the key "img" to its mosaic sub-dataset id, and that
                    // sub-dataset is queried for the image files of this data id.
                    String sampleMosaicDatasetId = imgDataset.getSubDatasetIds().get("img");
                    DataQueryResult queryResult = geoDatabaseService.queryGeoDataset(sampleMosaicDatasetId, queryFilterDTO);
                    Object sceneTypeObj = item.getAttributes().get("scenetype");
                    Map<String, String> insertFileMap = new HashMap<>(0);
                    // Change-detection samples, with scene type "2" or a change keyword in the
                    // text, take the image files of every matching mosaic row. Other samples take
                    // only the first row, so at least one row must match.
                    if (sceneTypeObj != null && ("2".equals(sceneTypeObj.toString()) || sceneTypeObj.toString().contains("变化"))) {
                        // 关联数据集类型 找到所有影像文件
                        for (FeatureResult featureResult : queryResult.getData()) {
                            // 获取文件名称  获取文件对应的 文件夹名称
                            addImgFile(featureResult, insertFileMap);
                        }
                    } else {
                        // 普通数据集只用找一个文件
                        addImgFile(queryResult.getData().get(0), insertFileMap);
                    }

                    // The main file unit marks the zip folder where the image files are placed.
                    FileDataUnit keyDataUnit = ListUtil.find(files, FileDataUnit::isMainFile);
                    downloadSampleData(fileData,keyDataUnit, downloadPaths, insertFileMap, downloadPath);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * 转换查询结果字段属性
     * @param sceneType 样本类型
     */
    private Map<String, Object> convertImageQueryResultAttributes(ImageDatasetTypeEnum imageType, FeatureResult item,String sceneType) {
        Map<String, Object> attributes = new HashMap<>(0);
        attributes.put("scenetype", item.getAttributes().get("scenetype"));
        attributes.put("samplescheme", item.getAttributes().get("samplescheme"));
        if (imageType == ImageDatasetTypeEnum.TileSampleImageDataset) {
            attributes.put("satellitename", item.getAttributes().get("satellitename"));
            attributes.put("tilesize", item.getAttributes().get("tilesize"));
            attributes.put("bandnum", item.getAttributes().get("bandnum"));
            attributes.put("bandbits", item.getAttributes().get("bandbits"));
        }

        // 文件大小
        BigDecimal bigDecimal = new BigDecimal(item.getAttributes().get("F_DATASIZE".toLowerCase(Locale.ROOT)) + "");
        long dataSize = Long.parseLong(item.getAttributes().get("F_DATASIZE".toLowerCase(Locale.ROOT)).toString());
        // Divides the byte count by 1024 and rounds to two places, so 1536 bytes is stored as
        // "1.5".
        double size = NumberUtil.div(dataSize, 1024.0F, 2);
        attributes.put("F_DATASIZE".toLowerCase(Locale.ROOT), size + "");

        String[] unit = {"B", "KB", "MB", "GB", "TB"};
        int index = 0;
        // Divides by 1024 while the value is above 1024 and moves one unit each time. 1536 gives
        // "1.50 KB"; 1048576 stops at "1024.00 KB" because the test is strictly greater; exactly
        // 1024 stays "1024 B".
        while (bigDecimal.compareTo(new BigDecimal(1024)) > 0) {
            index++;
            bigDecimal = bigDecimal.divide(new BigDecimal(1024), 2, RoundingMode.HALF_UP);
        }
        attributes.put("F_DATASIZE".toLowerCase(Locale.ROOT) + "_convert", bigDecimal + " " + unit[index]);

        // 样本名称
        attributes.put(
                "F_DATANAME".toLowerCase(Locale.ROOT),
                item.getAttributes().get("F_DATANAME".toLowerCase(Locale.ROOT)));

        attributes.put(
                "imagetime",
                item.getAttributes().get("imagetime"));

        // The same change-scene test as in getReturnFields, so the oldimagetime value appears
        // exactly when its label does.
        if("2".equals(sceneType)||sceneType.contains("变化")){
            attributes.put(
                    "oldimagetime",
                    item.getAttributes().get("oldimagetime"));
        }

        return attributes;
    }

    /**
     * 获取返回字段名称
     * @param imageType 影像类型
     * @param sceneType 样本类型
     */
    private List<ReturnField> getReturnFields(ImageDatasetTypeEnum imageType,String sceneType) {
        List<ReturnField> list = new ArrayList<>();

        if (imageType == ImageDatasetTypeEnum.ImageSampleImageDataset) {
            list.add(new ReturnField("F_DATANAME".toLowerCase(Locale.ROOT), "样本名称"));
        } else if (imageType == ImageDatasetTypeEnum.TileSampleImageDataset) {
            list.add(new ReturnField("F_DATANAME".toLowerCase(Locale.ROOT), "名称"));
            list.add(new ReturnField("satellitename", "影像来源"));
            list.add(new ReturnField("tilesize", "瓦片大小"));
            list.add(new ReturnField("bandnum", "波段数"));
            list.add(new ReturnField("bandbits", "位深"));
        }
        if("2".equals(sceneType)||sceneType.contains("变化")){
            list.add(new ReturnField("imagetime", "影像时间(新)"));
            list.add(new ReturnField("oldimagetime", "影像时间(旧)"));
        }else{
            list.add(new ReturnField("imagetime", "影像时间"));
        }

        return list;
    }

    /**
     * Finds the feature class named tb_sample_data in the business snapshot data source and caches
     * its id in the shared field. Only a blank field triggers the lookup, so the id is found once
     * and kept afterwards. The Assert throws IllegalArgumentException when the dataset cannot be
     * found.
     */
    private String getBusinessDatasetId() {
        if (StringUtil.isEmptyOrWhiteSpace(businessDatasetId)) {
            DataSourceDTO targetDatabase = imageDatasetService.getBusinessSnapshotDataSource();
            DatasetDTO datasetDTO = geoDatabaseService.getDatasetDetail(targetDatabase, DatasetTypeEnum.FeatureClass, "tb_sample_data");
            Assert.notNull(datasetDTO, "数据源连接失败！");
            businessDatasetId = datasetDTO.getId();
        }
        return businessDatasetId;
    }

    /**
     * 转义条件中的字符串值（单引号加倍）
     */
    private static String escapeSqlValue(Object value) {
        // Doubles every single quote so the value stays inside its quoted literal: O'Brien becomes
        // O''Brien. A null argument becomes the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * ANDs all the filter parts together. It always starts with the image type and f_flag = 0,
     * then adds scene type, sample schemes, class ids and the new- and old-image sample filters
     * when they are given.
     */
    private String getImageQueryCondition(ImageSampleQueryFilterDTO filterDTO) {

        List<String> conditions = new ArrayList<>();
        conditions.add(String.format("%s = %d and %s = %d",
                "f_image_type",
                filterDTO.getImageType(),
                "f_flag",
                0));

        if (StringUtil.isNotEmpty(filterDTO.getSceneType())) {
            conditions.add(String.format("%s = '%s'",
                    "scenetype",
                    escapeSqlValue(filterDTO.getSceneType())));
        }

        // More than one value is ORed inside parentheses so the or cannot bind with the
        // surrounding ands. For example, schemes A and B give (samplescheme = 'A' or samplescheme
        // = 'B'); a single value is added bare.
        if (filterDTO.getSampleSchemeList() != null && filterDTO.getSampleSchemeList().size() > 0) {
            List<String> schemeFilters = ListUtil.convertAll(filterDTO.getSampleSchemeList(), f ->
                    String.format("%s = '%s'", "samplescheme", escapeSqlValue(f)));
            String schemeFilter = String.join(" or ", schemeFilters);
            if (schemeFilters.size() == 1) {
                conditions.add(schemeFilter);
            } else {
                conditions.add("(" + schemeFilter + ")");
            }
        }
        if (filterDTO.getClassIdList() != null && filterDTO.getClassIdList().size() > 0) {
            // The doubled percent signs print literal wildcards, so id 7 becomes classid like
            // '%7,%', matching a classid text that holds 7 followed by a comma.
            List<String> classIdFilters = ListUtil.convertAll(filterDTO.getClassIdList(), f ->
                    String.format("%s like '%%%s,%%'", "classid", escapeSqlValue(f)));
            String classIdFilter = String.join(" or ", classIdFilters);
            if (classIdFilters.size() == 1) {
                conditions.add(classIdFilter);
            } else {
                conditions.add("(" + classIdFilter + ")");
            }
        }
        if (filterDTO.getSample() != null) {
            conditions.addAll(convertImageSampleFilter(filterDTO.getSample(),false));
        }
        if (filterDTO.getOldSample() != null) {
            conditions.addAll(convertImageSampleFilter(filterDTO.getOldSample(),true));
        }
        if (conditions.size() == 0) {
            return "";
        }
        return String.join(" and ", conditions);
    }

    /**
     * 转换过滤条件
     * @param old 是否是旧影像
     */
    private List<String> convertImageSampleFilter(ImageSampleFilterDTO sample,boolean old) {
        List<String> conditions = new ArrayList<>();
        if (sample.getImageSource() != null) {
            String fieldName=old?"oldimagesource":"imagesource";
            conditions.add(String.format("%s = '%s'", fieldName, escapeSqlValue(sample.getImageSource())));
        }
        if (sample.getBandBits() != null) {
            String fieldName=old?"oldbandbits":"bandbits";
            conditions.add(String.format("%s = %d", fieldName, sample.getBandBits()));
        }
        if (sample.getBandNum() != null) {
            String fieldName=old?"oldbandnum":"bandnum";
            conditions.add(String.format("%s = %d", fieldName, sample.getBandNum()));
        }
        if (sample.getTileSize() != null) {
            String fieldName=old?"oldtilesize":"tilesize";
            conditions.add(String.format("%s = '%s'", fieldName, escapeSqlValue(sample.getTileSize())));
        }
        if (sample.getSensorType() != null) {
            String fieldName=old?"oldsensortype":"sensortype";
            conditions.add(String.format("%s = '%s'", fieldName, escapeSqlValue(sample.getSensorType())));
        }
        if (sample.getSatelliteName() != null) {
            String fieldName=old?"oldsatellitename":"satellitename";
            conditions.add(String.format("%s = '%s'", fieldName, escapeSqlValue(sample.getSatelliteName())));
        }
        if (sample.getImageTime() != null) {
            String fieldName=old?"oldimagetime":"imagetime";
            conditions.add(convertTimeFilters(sample.getImageTime(), fieldName));
        }
        if (sample.getPixelSize() != null) {
            String fieldName=old?"oldpixelsize":"pixelsize";
            conditions.add(String.format("%s = %f", fieldName, sample.getPixelSize()));
        }

        return conditions;
    }

    /**
     * Widens the range to whole days: the start date is set to 00:00:00 and the end date to
     * 23:59:59, and both become formatted text compared with an inclusive between. Both dates must
     * be set. Milliseconds are left as they are, but the pattern does not print them.
     */
    private String convertTimeFilters(TimeFilterDTO timeFilterDTO, String timeFiField) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timeFilterDTO.getStartTime());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String start = dateFormat.format(calendar.getTime());

        calendar.setTime(timeFilterDTO.getEndTime());
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        String end = dateFormat.format(calendar.getTime());

        return String.format("(%s between '%s' and '%s')", timeFiField, start, end);
    }

    /**
     * Lists every descendant of a folder depth-first, each parent before its children. The
     * starting folder itself is left out. On an exception it logs and returns what was collected
     * so far, so the download goes ahead with the files found.
     */
    private List<IFileset> getWholePath(IFileset fileset) {
        List<IFileset> filePaths = new ArrayList<>();
        try {
            // 获取子节点
            List<IFileset> subFiles = fileset.listFiles();
            if (subFiles == null || subFiles.size() == 0) {
                return filePaths;
            }
            for (IFileset file : subFiles) {
                filePaths.add(file);
                if (file.getIsDirectory()) {
                    filePaths.addAll(getWholePath(file));
                }
            }
            return filePaths;
        } catch (Exception ex) {
            log.error(fileset.getFullPath() + " 搜索文件异常", ex);
            return filePaths;
        }
    }

    /**
     * 下载样例数据
     */
    private void downloadSampleData(DmFileData fileData, FileDataUnit keyDataUnit, List<IFileset> srcFilePaths, Map<String, String> insertFileMap, String downloadPath) {
        try {
            List<IFileset> srcFile = new ArrayList<>();
            for (IFileset fileItem : srcFilePaths) {
                if (srcFile.contains(fileItem)) {
                    continue;
                }
                if (fileItem != null) {
                    srcFile.add(fileItem);
                } else {
                    log.error("文件不存在，跳过下载！");
                }
            }
            if (srcFile.size() == 1) {
                DownloadUtil.downloadFile(srcFile.get(0).openFileStream(), srcFile.get(0).getSize(), srcFile.get(0).getName());
            } else {
                //目录为多文件，需打包下载
                String zipName = fileData.getDataName() + ".zip";
                onlyZipSrcFileList(srcFile, keyDataUnit, insertFileMap, zipName, downloadPath);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException("文件数据打包失败！");
        }
    }

    /**
     * Writes the filesets into one zip streamed to the HTTP response, using a 1 KB copy buffer.
     * Folders become entries ending in a slash. The finally block closes the last input stream and
     * the zip stream, which completes the archive.
     */
    private void onlyZipSrcFileList(List<IFileset> srcFile, FileDataUnit keyDataUnit, Map<String, String> insertFileMap, String zipFileName, String rootDir) {
        byte[] buf = new byte[1024];
        InputStream in = null;
        ZipOutputStream out = null;
        try {
            out = getOutputStream(zipFileName);
            //把文件复制到压缩文件中
            for (IFileset file : srcFile) {
                if (file == null) {
                    continue;
                }
                String inZipPath = file.getName();
                // Paths under the root get entry names relative to it. With root /data/s1,
                // /data/s1/sub/a.tif becomes sub/a.tif after backslashes turn into slashes and
                // leading slashes are trimmed. Other files keep just their own name.
                if (file.getFullPath().contains(rootDir)) {
                    inZipPath = file.getFullPath().substring(rootDir.length());
                    //如果是文件夹，则添加压缩项时，加一个/
                    inZipPath = file.getIsDirectory() ? (inZipPath + "/") : inZipPath;
                    //修正分类分割符
                    inZipPath = StringUtil.trimStart(inZipPath.replace("\\", "/"), "/");
                }
                //建立一个zip条目
                out.putNextEntry(new ZipEntry(inZipPath));
                int len;
                if (!file.getIsDirectory()) {
                    //从指定的文件中读入字节
                    in = file.openFileStream();
                    //读输入流写入到zip输出流，也就是执行打包操作
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    // Setting in to null after each close keeps the finally block from closing a
                    // stream twice.
                    in.close();
                    in = null;
                }
                //关闭条目
                out.closeEntry();
                // The main file is found by a path suffix after separator normalisation, so
                // keyDataUnit must not be null.
                String keyFileLocation = keyDataUnit.getFileLocation().replace("\\", "/");
                String fullPath = file.getFullPath().replace("\\", "/");
                if (fullPath.endsWith(keyFileLocation)) {
                    //将datapath与img文件下载到对应目录下
                    for (String imgFilePath : insertFileMap.keySet()) {
                        String imgInZipPath = inZipPath.substring(0, inZipPath.length() - file.getName().length());
                        String folderName = insertFileMap.get(imgFilePath);
                        File imgFile = new File(imgFilePath);
                        out.putNextEntry(new ZipEntry(imgInZipPath + folderName + "/" + imgFile.getName()));
                        in = new FileInputStream(imgFile);
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        in.close();
                        in = null;
                        out.closeEntry();
                    }
                }

            }
        } catch (Exception e) {
            throw new RuntimeException("文件压缩失败：" + e.getMessage(), e);
        } finally {
            ObjectCloseUtil.close(in, out);
        }
    }

    /**
     * Prepares the current request's response as an attachment download and wraps its output
     * stream in a zip writer. It can only run on a thread bound to a servlet request. Entry names
     * are encoded in GBK.
     */
    private ZipOutputStream getOutputStream(String zipFileName) {
        try {
            ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
            HttpServletRequest request = servletRequestAttributes.getRequest();
            HttpServletResponse response = servletRequestAttributes.getResponse();
            response.resetBuffer();// 清空输出流
            String userAgent = request.getHeader("User-Agent");
            // 针对IE或者以IE为内核的浏览器：
            String[] IE_BROWSERS = {"MSIE", "Trident", "Edge"};
            // IE and Edge user agents get a URL-encoded file name. Other browsers get the UTF-8
            // bytes read as ISO-8859-1, so the header carries the raw UTF-8 bytes.
            if (userAgent != null && Arrays.stream(IE_BROWSERS).anyMatch(userAgent::contains)) {
                zipFileName = URLEncoder.encode(zipFileName, "UTF-8");
            } else {
                // 非IE浏览器的处理：
                zipFileName = new String(zipFileName.getBytes("UTF-8"), "ISO-8859-1");
            }

            response.setHeader("Content-disposition", String.format("attachment; filename=\"%s\"", zipFileName));
            // Exposing Content-disposition lets cross-origin browser scripts read the file name.
            response.setHeader("Access-Control-Expose-Headers", "Content-disposition");
            response.setContentType("application/x-download");
            response.setCharacterEncoding("UTF-8");
            return new ZipOutputStream(new BufferedOutputStream(response.getOutputStream()), Charset.forName("GBK"));
        } catch (Exception e) {
            throw new RuntimeException("文件读取失败：" + e.getMessage(), e);
        }
    }

    /**
     * Records the image file of a mosaic row, together with every file beside it whose name starts
     * with the image's base name. For scene.tif that includes scene.tfw. Each is mapped to folder
     * img/<imageType>. Keys are absolute paths, so a file reached by several rows appears once,
     * with the last folder winning.
     */
    private void addImgFile(FeatureResult featureResult, Map<String, String> insertFileMap) {
        String folderName = featureResult.getAttributes().get("imageType").toString();
        folderName = "img/" + folderName;
        // The urihash attribute is used as a local file path and read with java.io.File, not
        // through the storage node.
        String imgPath = featureResult.getAttributes().get("urihash").toString();
        File imgFile = new File(imgPath);
        if (imgFile.exists()) {
            //影像文件可能不只一个  需要带上同名的其他类型文件
            String imgName = FileUtil.getFileNameWithoutExtension(imgPath);
            for (File file : imgFile.getParentFile().listFiles()) {
                if (file.getName().startsWith(imgName)) {
                    insertFileMap.put(file.getAbsolutePath(), folderName);
                }
            }
        } else {
            log.error("影像文件不存在：" + imgPath);
        }

    }
}
