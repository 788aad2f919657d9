/*
 * Pushes selected images to an external receiver over HTTP and stores a record of each attempt.
 * pushImageData queries the business snapshot dataset for the requested dataIds and builds one
 * base JSON object per dataId. It sorts the ids into processed images grouped by their source
 * dataset and other image types listed by dataId. completeDataPath adds file paths to those shared
 * objects, plus a service URL and objectId for processed images, and collects them into the
 * payload array. push then posts the payload and inserts an ImgPush row whether the post succeeds
 * or fails, so dataIdDataMap is the state that ties the three steps together.
 */
package com.garralin.imagedb.dataset.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.web.EnvironmentConfig;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.datasource.dto.DatasetMetaDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.FileDataService;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.geosrv.util.HttpClientUtil;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dao.ImgPushDao;
import com.garralin.imagedb.dataset.dto.push.ImagePushFilterDTO;
import com.garralin.imagedb.dataset.entity.ImgDataset;
import com.garralin.imagedb.dataset.entity.ImgPush;
import com.garralin.imagedb.dataset.service.ImageDatasetService;
import com.garralin.imagedb.dataset.service.ImagePushService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ImagePushServiceImpl
        implements
        ImagePushService {
    private final static Logger log = LoggerFactory.getLogger(ImagePushServiceImpl.class);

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

    @Override
    public ImgPush pushImageData(ImagePushFilterDTO filterDTO) {
        // A null or empty id array is rejected before any query runs, so the later join and row
        // count never see zero ids.
        if (filterDTO.getDataIdArray() == null || filterDTO.getDataIdArray().size() == 0) {
            throw new RuntimeException("请设置dataId！");
        }

        // Each id becomes an equality clause with single quotes doubled, e.g. O'Neil gives
        // F_DATAID = 'O''Neil'; ids ["a","b"] joined at the condition line give "F_DATAID = 'a' or
        // F_DATAID = 'b'".
        List<String> filters = ListUtil.convertAll(filterDTO.getDataIdArray(), f -> String.format("%s = '%s'", "F_DATAID", String.valueOf(f).replace("'", "''")));
        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        queryFilterDTO.setReturnCount(true);
        queryFilterDTO.setReturnGeometry(true);
        // The page size equals the number of requested ids, so one page can hold one row per
        // requested id.
        queryFilterDTO.setRows(filterDTO.getDataIdArray().size());
        queryFilterDTO.setCondition(String.join(" or ", filters));

        // Geometry is requested because it is copied into each payload object below; an empty or
        // missing result aborts the push.
        DataQueryResult dataQueryResult = dataSourceService.queryData(imageDatasetService.getBusinessSnapshotDatasetId(), queryFilterDTO);
        if (dataQueryResult == null || dataQueryResult.getData() == null || dataQueryResult.getData().size() == 0) {
            throw new RuntimeException("没有查询到影像数据");
        }

        // The first map holds processed-image dataIds keyed by their own dataset id, the list
        // holds dataIds of the other supported types, and the last map holds the payload object
        // per dataId that completeDataPath later fills in.
        Map<String, List<String>> datasetIdDataIdMap = new HashMap<>(0);
        List<String> dataIdList = new ArrayList<>();
        Map<String, JSONObject> dataIdDataMap = new HashMap<>(0);
        JSONObject json = new JSONObject();
        json.put("taskId", filterDTO.getTaskId());
        json.put("type", filterDTO.getType());
        json.put("module", filterDTO.getModule());
        json.put("systemID", filterDTO.getSystemID());
        for (FeatureResult item : dataQueryResult.getData()) {
            String datasetId = item.getAttributes().get("f_image_dataset_id").toString();
            String dataId = item.getAttributes().get("F_DATAID").toString();
            // f_image_type is parsed as an integer and mapped to the enum; any type not named in
            // the switch throws, which stops the whole push.
            Integer imageType = Integer.parseInt(item.getAttributes().get("f_image_type").toString());
            ImageDatasetTypeEnum imageDatasetType = ImageDatasetTypeEnum.getByValue(imageType);
            // Processed images need a second query against their own dataset, while original,
            // image-sample and tile-sample images are resolved through file records, hence the two
            // collections.
            switch (imageDatasetType) {
                case ProcessedImageDataset:
                    if (datasetIdDataIdMap.containsKey(datasetId)) {
                        datasetIdDataIdMap.get(datasetId).add(dataId);
                    } else {
                        List<String> list = new ArrayList<>();
                        list.add(dataId);
                        datasetIdDataIdMap.put(datasetId, list);
                    }
                    break;
                case OriginalImageDataset:
                case ImageSampleImageDataset:
                case TileSampleImageDataset:
                    dataIdList.add(dataId);
                    break;
                default:
                    throw new RuntimeException("不支持的影像数据集类型");
            }

            // Only the snapshot attributes are set here; dataPath and, for processed images,
            // serviceUrl and objectId are added by completeDataPath.
            JSONObject data = new JSONObject();
            data.put("name", item.getAttributes().get("F_DATANAME"));
            data.put("dataId", dataId);
            data.put("resolution", item.getAttributes().get("f_resolution"));
            data.put("scenetime", item.getAttributes().get("f_product_time"));
            data.put("geometry", item.getGeometry());
            // A dataId returned twice keeps only the last object built for it.
            dataIdDataMap.put(dataId, data);
        }


        // 补全：影像文件地址等信息
        JSONArray dataArray = completeDataPath(datasetIdDataIdMap, dataIdList, dataIdDataMap);
        json.put("dataArray", dataArray);

        return push(json, filterDTO);
    }


    /**
     * 补全：影像文件地址、服务URL等信息
     *
     * @param datasetIdDataIdMap 按数据集组织的dataId
     * @param dataIdList         需要补全的影像dataId
     * @param dataIdDataMap      待补全的影像Map
     */
    private JSONArray completeDataPath(Map<String, List<String>> datasetIdDataIdMap, List<String> dataIdList, Map<String, JSONObject> dataIdDataMap) {
        // Only objects matched by the second lookups are added, so a dataId found in the snapshot
        // but missing from its dataset or from the file records is left out of the payload.
        JSONArray dataArray = new JSONArray();
        // 补全：处理后的影像文件地址等信息
        for (String datasetId : datasetIdDataIdMap.keySet()) {
            QueryFilterDTO filter = new QueryFilterDTO();
            // Each dataset is queried once with an OR of its dataIds, fetching only urihash and
            // F_DATAID.
            filter.setCondition(String.join(" or ", ListUtil.convertAll(datasetIdDataIdMap.get(datasetId), f -> String.format("%s = '%s'", "F_DATAID", f))));
            filter.setFields("urihash,F_DATAID");

            // The image dataset's geoDatasetId, not the dataset id itself, is used to look up
            // render metadata.
            ImgDataset imgDataset = imageDatasetService.getImgDataset(datasetId);
            String geoDatasetId = imgDataset.getGeoDatasetId();
            DataQueryResult resultItem = dataSourceService.queryData(datasetId, filter);
            DatasetMetaDTO datasetMeta = dataSourceManager.getDatasetMeta(geoDatasetId);
            // serviceUrl stays empty when there is no metadata or no render section.
            String serviceUrl = "";
            if (datasetMeta != null && datasetMeta.getRender() != null) {
                serviceUrl = datasetMeta.getRender().getUrl();
            }
            for (FeatureResult item : resultItem.getData()) {
                String dataId = item.getAttributes().get("F_DATAID").toString();
                JSONObject data = dataIdDataMap.get(dataId);
                // The stored object is changed in place, so the entry in dataIdDataMap and the one
                // in the array are the same object.
                data.put("dataPath", item.getAttributes().get("urihash"));
                data.put("serviceUrl", serviceUrl);
                data.put("objectId", item.getObjectId());
                dataArray.add(data);
            }
        }

        // 补全：原始影像文件等信息
        Map<String, IFileStorage> serverIdUrlMap = new HashMap<>(0);
        if (dataIdList.size() > 0) {
            List<DmFileData> fileDataList = fileDataService.getFileDataList(dataIdList);
            for (DmFileData item : fileDataList) {
                String dataId = item.getDataId();
                // catalogFiles holds a JSON array of file units, and the one flagged as the main
                // file supplies the location.
                List<FileDataUnit> files = JSONArray.parseArray(item.getCatalogFiles(), FileDataUnit.class);
                FileDataUnit file = ListUtil.find(files, FileDataUnit::isMainFile);

                String url = "";
                if (!serverIdUrlMap.containsKey(item.getServerId())) {
                    IFileStorage fileStorage = null;
                    try {
                        fileStorage = fileStorageService.openFileStorage(item.getServerId());
                    } catch (Exception e) {
                        log.error("获取文件存储服务失败！", e);
                    }
                    // If the storage cannot be opened, the file's source location is used as is;
                    // otherwise the path is the storage root URL combined with the file location.
                    if (fileStorage == null) {
                        url = file.getFileSourceLocation();
                    } else {
                        serverIdUrlMap.put(item.getServerId(), fileStorage);
                        url = fileStorage.combinePaths(fileStorage.getStorageUrl(), new String[]{file.getFileLocation()});
                    }
                } else {
                    IFileStorage fileStorage = serverIdUrlMap.get(item.getServerId());
                    url = fileStorage.combinePaths(fileStorage.getStorageUrl(), new String[]{file.getFileLocation()});
                }

                // Original and sample images get only dataPath, with no serviceUrl or objectId.
                JSONObject data = dataIdDataMap.get(dataId);
                data.put("dataPath", url);
                dataArray.add(data);
            }
        }

        return dataArray;
    }


    private ImgPush push(JSONObject json, ImagePushFilterDTO filterDTO) {
        String property = "project.push-image-product-url";
        // pushType 1 selects the interpretation receiver; null or any other value uses the product
        // receiver.
        if (filterDTO.getPushType() != null && filterDTO.getPushType() == 1) {
            property = "project.push-image-interpret-url";
        }
        // The second argument is the default used when the property is not configured.
        String url = EnvironmentConfig.getProperty(property, "http://203.0.113.10:9220/receiver/");
        // A trailing slash is ensured before "rs/dataSource/add" is appended, e.g. a base ending
        // in "/receiver" becomes ".../receiver/rs/dataSource/add".
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        log.info("推送影像数据URL：{}", url);

        ImgPush imgPush = new ImgPush();
        // The record id is a random UUID with its hyphens removed, which leaves 32 hex characters.
        imgPush.setId(UUID.randomUUID().toString().replace("-", ""));
        imgPush.setDataIds(String.join(",", filterDTO.getDataIdArray()));
        // Concatenating with "" turns a null taskId into the text "null".
        imgPush.setTaskId(filterDTO.getTaskId() + "");
        imgPush.setType(filterDTO.getType());
        imgPush.setModule(filterDTO.getModule());
        imgPush.setSystemId(filterDTO.getSystemID());
        imgPush.setPushTime(new Date());
        imgPush.setMsg("");

        String jsonStr = json.toJSONString();
        String result;
        log.info("开始推送影像数据...");
        try {
            Map<String, String> header = new HashMap<>(0);
            header.put("Content-Type", "application/json;charset=UTF-8");
            result = HttpClientUtil.doPostJson(String.format("%srs/dataSource/add", url), jsonStr, header, 30000);
        } catch (Exception e) {
            log.error("推送影像数据失败！", e);
            imgPush.setSuccess(ConstantsValue.FALSE_VALUE);
            imgPush.setMsg(e.getMessage());
            imgPushDao.insert(imgPush);
            return imgPush;
        }

        // Only the first 500 characters of the response body are kept.
        imgPush.setExtension(result != null && result.length() > 500 ? result.substring(0, 500) : result);
        JSONObject resultJson = result == null ? null : JSONObject.parseObject(result);
        // Success requires a JSON body whose code field equals 200; comparing from
        // Integer.valueOf(200) makes a missing code count as failure rather than throw.
        if (resultJson != null && Integer.valueOf(200).equals(resultJson.getInteger("code"))) {
            log.info("推送影像数据成功！");
            imgPush.setSuccess(ConstantsValue.TRUE_VALUE);
            imgPushDao.insert(imgPush);
        } else {
            log.error("推送影像数据失败！");
            imgPush.setSuccess(ConstantsValue.FALSE_VALUE);
            imgPush.setMsg(resultJson == null ? "" : resultJson.getString("msg"));
            imgPushDao.insert(imgPush);
        }

        // Every path that reaches here has inserted the record, and callers read the outcome from
        // its success flag.
        return imgPush;
    }
}
