/*
 * Serves the daily image timeline and the detail of one daily image. query reads the service URL
 * from system parameters and gets a map from database key to layer tables, which is cached under a
 * single key for ten seconds. It then queries every table inside the requested envelope, turns
 * features into DailyImageDTO records and groups them by time. detail keeps only the input
 * datasets for one day whose names were requested and picks the one whose first image has the
 * finest resolution. It then reads that dataset's metadata row and attaches a thumbnail.
 */
package com.garralin.imagedb.dataset.service.impl;

import cn.hutool.core.date.DateUtil;

import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.sysparam.SysParamDTO;
import com.garralin.adf.dms.config.dto.sysparam.SysParamGroupDTO;
import com.garralin.adf.dms.config.service.SysParamsService;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.datum.ThumbDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.ThumbService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.imagedb.dataset.component.IMEServiceHelper;
import com.garralin.imagedb.dataset.dto.query.daily.DailyImageDTO;
import com.garralin.imagedb.dataset.dto.query.daily.DailyImageQueryResult;
import com.garralin.imagedb.dataset.dto.query.daily.DailyImageResult;
import com.garralin.imagedb.dataset.service.DailyImageQueryService;
import com.garralin.imagedb.dataset.util.ImageDateUtil;
import com.garralin.webstore.datamodel.entity.InputSpatialData;
import com.garralin.webstore.datamodel.service.InputSpatialDataService;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class DailyImageQueryServiceImpl implements DailyImageQueryService {
    private static final Logger log = LoggerFactory.getLogger(DailyImageQueryServiceImpl.class);
    @Resource
    private InputSpatialDataService inputSpatialDataService;

    @Resource
    private GeoDatabaseService geoDatabaseService;

    @Resource
    private SysParamsService sysParamsService;

    @Resource
    private ThumbService thumbService;

    @Resource
    private IMEServiceHelper imeServiceHelper;

    /**
     * Name of the system parameter group whose first parameter holds the daily image service URL.
     */
    private final String dailyImageService = "DailyImageService";

    /**
     * Holds one entry, under the key "DailyImage", mapping each database key to an ordered set of
     * table names.
     */
    private Cache<String, Map<String, Set<String>>> resultCache;

    @Autowired
    public void initCache() {
        this.resultCache = Caffeine.newBuilder()
                .expireAfterWrite(10000, TimeUnit.MILLISECONDS)
                .maximumSize(10000)
                .build();
    }

    @Override
    public DailyImageQueryResult query(Double xMin, Double xMax, Double yMin, Double yMax) {
        // createEnvelope takes (xMin, yMin, xMax, yMax), an order that differs from this method's
        // parameters.
        IEnvelope envelope = GeometryFunc.createEnvelope(xMin, yMin, xMax, yMax);
        Assert.notNull(envelope, "查询范围异常！");

        // Throws if the parameter group is missing or has no parameters.
        String serviceUrl = getDailyImageServiceUrl();


        DailyImageQueryResult result = new DailyImageQueryResult();

        // The render descriptor is set before any early return, so even an empty result carries
        // the service URL.
        DatasetRenderDTO render = new DatasetRenderDTO();
        render.setUrl(serviceUrl);
        render.setServiceType(ServiceType.DTileService.getValue());
        result.setRender(render);

        String key = "DailyImage";
        //获取所有日新图数据集及其数据库名称
        Map<String, Set<String>> dbKeyLayerMap = resultCache.getIfPresent(key);
        if (dbKeyLayerMap == null) {
            // Layers parsed from the service are preferred; the input data source is read only
            // when this map comes back empty.
            dbKeyLayerMap = imeServiceHelper.getGeoDatabaseLayers(serviceUrl);
            //服务未解析出图层时 从输入数据源获取
            if (dbKeyLayerMap.size() == 0) {
                // Calls with null filters and an empty list.
                List<InputSpatialData> inputSpatialDatalist = inputSpatialDataService.getInputSpatialDatas(null, null, new ArrayList<>());
                if (inputSpatialDatalist == null || inputSpatialDatalist.size() == 0) {
                    // Returning here skips the cache put, so the next call repeats the lookup.
                    return result;
                }
                // Collectors.groupingBy rejects null keys, so each input record needs a non-null
                // dbKey.
                Map<String, List<InputSpatialData>> group = inputSpatialDatalist.stream().collect(Collectors.groupingBy(InputSpatialData::getDbKey));
                for (String dbKey : group.keySet()) {
                    // Keeps only DOM and DEM records, compared case-insensitively; a database key
                    // with neither is left out of the map.
                    List<InputSpatialData> dataList = ListUtil.findAll(group.get(dbKey), f -> "DOM".equalsIgnoreCase(f.getDataType()) || "DEM".equalsIgnoreCase(f.getDataType()));
                    if (dataList == null || dataList.size() == 0) {
                        continue;
                    }
                    // A LinkedHashSet removes duplicate table names while keeping their input
                    // order.
                    Set<String> nameList = new LinkedHashSet<>();
                    for (InputSpatialData data : dataList) {
                        nameList.add(data.getPhysicalDatasetName());
                    }
                    dbKeyLayerMap.put(dbKey, nameList);
                }
            }
            // A map that is still empty after the fallback is also cached, so repeated calls
            // within ten seconds skip both lookups.
            resultCache.put(key, dbKeyLayerMap);
        }

        //获取每个数据集的每个时相分辨率的影像
        QueryFilterDTO filter = new QueryFilterDTO();
        filter.setGeometry(envelope.toWkt());
        filter.setReturnGeometry(false);
        // Each table query returns up to 10000 features and no geometry, since only attributes are
        // needed.
        filter.setRows(10000);

        List<DailyImageDTO> imageList = new ArrayList<>();
        for (String dsKey : dbKeyLayerMap.keySet()) {
            for (String tableName : dbKeyLayerMap.get(dsKey)) {
                // Runs one query per database key and table pair, and merges the converted images
                // into one list.
                DataQueryResult queryResult = geoDatabaseService.queryGeoDataset(dsKey, tableName, filter);
                imageList.addAll(convertDailyImage(queryResult));
            }
        }
        if (imageList.size() == 0) {
            return result;
        }
        //按时相分组
        Map<Date, List<DailyImageDTO>> timeGroup = imageList.stream().collect(Collectors.groupingBy(DailyImageDTO::getTime));
        List<DailyImageResult> timeline = new ArrayList<>();
        for (Date time : timeGroup.keySet()) {
            DailyImageResult dailyImageResult = new DailyImageResult();
            dailyImageResult.setTime(time);
            dailyImageResult.setImages(timeGroup.get(time));
            List<DailyImageDTO> list = timeGroup.get(time);
            // Each group is ordered by ascending resolution value. For example, images at 2.0 and
            // 0.8 for one time end up as [0.8, 2.0].
            list.sort(Comparator.comparing(DailyImageDTO::getResolution));
            timeline.add(dailyImageResult);
        }
        // The timeline runs from the earliest time to the latest.
        timeline.sort(Comparator.comparing(DailyImageResult::getTime));
        result.setTimeline(timeline);

        return result;
    }


    @Override
    public DataQueryResult detail(String geometry, List<String> datasetIdArray, String time) {
        // The incoming time is normalized to yyyy-MM-dd. That string selects the input data and
        // builds the F_TIME condition.
        Date date = ImageDateUtil.parse(time);
        String timeStr = DateUtil.format(date, "yyyy-MM-dd");
        List<InputSpatialData> inputDataList = inputSpatialDataService.getInputSpatialDataByTime(timeStr);
        if (inputDataList == null || inputDataList.size() == 0) {
            throw new RuntimeException(String.format("[%s]无影像数据！", timeStr));
        }
        QueryFilterDTO filter = new QueryFilterDTO();
        filter.setGeometry(geometry);
        // Builds the condition "F_TIME = '<day>'", which restricts every table query to that day.
        filter.setCondition(String.format("%s = '%s'", "F_TIME", timeStr));
        filter.setReturnGeometry(false);
        //这里仅比较短名称
        List<String> nameList = ListUtil.convertAll(datasetIdArray, f -> {
            DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(f);
            return nameInfo.getShortName().toLowerCase(Locale.ROOT);
        });

        InputSpatialData targetInputSpatialData = null;
        DailyImageDTO targetDailyImage = null;
        // Starting at Double.MAX_VALUE lets the first dataset with any image win. The strict <
        // keeps the earlier dataset on a tie. For example, first-image resolutions 2.0 then 0.5
        // select the second dataset, while 0.5 then 0.5 keep the first.
        Double resolution = Double.MAX_VALUE;
        for (InputSpatialData inputSpatialData : inputDataList) {
            //非指定数据集
            if (!nameList.contains(inputSpatialData.getPhysicalDatasetName().toLowerCase(Locale.ROOT))) {
                continue;
            }
            String dsKey = inputSpatialData.getDbKey();
            DataQueryResult queryResult = geoDatabaseService.queryGeoDataset(dsKey, inputSpatialData.getPhysicalDatasetName(), filter);
            List<DailyImageDTO> imageList = convertDailyImage(queryResult);
            // Only the first image returned for each dataset is compared, in the order the query
            // returned them.
            if (imageList.size() > 0 && imageList.get(0).getResolution() < resolution) {
                resolution = imageList.get(0).getResolution();
                targetInputSpatialData = inputSpatialData;
                targetDailyImage = imageList.get(0);
            }
        }
        if (targetDailyImage == null) {
            throw new RuntimeException(String.format("[%s]无影像数据！", timeStr));
        }
        // The chosen dataset must name a metadata table, otherwise there is no row to return.
        if (StringUtil.isEmptyOrWhiteSpace(targetInputSpatialData.getMetaTableName())) {
            throw new RuntimeException(String.format("[%s]无影像元数据！", timeStr));
        }

        // Selects the metadata row through the condition "<oid field> = '<metaDataId>'".
        String metaDataIdFilter = String.format("%s = '%s'", targetInputSpatialData.getOidFieldName(), targetInputSpatialData.getMetaDataId());
        QueryFilterDTO queryFilter = new QueryFilterDTO();
        queryFilter.setCondition(metaDataIdFilter);

        DataQueryResult queryResult = geoDatabaseService.queryGeoDataset(targetInputSpatialData.getDbKey(), targetInputSpatialData.getMetaTableName(), queryFilter);
        if (queryResult != null && queryResult.getData() != null && queryResult.getData().size() > 0) {
            //查询缩略图并设置
            ThumbDTO thumb = thumbService.queryThumb(String.format("%s-%s-%s", targetDailyImage.getDatasetId(), targetDailyImage.getObjectId(), 512));
            if (thumb != null) {
                // The Base64 thumbnail is added to the first metadata feature under F_THUMB, and
                // only when the metadata query returned rows.
                queryResult.getData().get(0).getAttributes().put("F_THUMB", thumb.getImageBase64());
            }
        }
        return queryResult;
    }

    /**
     * Turns query features into DailyImageDTO records. A feature is kept only when F_TIME, f_frame
     * and lowps are all present. An unparsable time is logged and skipped, but a non-numeric lowps
     * makes parseDouble throw out of this method.
     */
    private List<DailyImageDTO> convertDailyImage(DataQueryResult queryResult) {
        List<DailyImageDTO> imageList = new ArrayList<>();
        if (queryResult != null && queryResult.getData() != null && queryResult.getData().size() > 0) {
            for (FeatureResult featureResult : queryResult.getData()) {
                Object timeObject = featureResult.getAttributes().get("F_TIME");
                Object mapNumberObject = featureResult.getAttributes().get("f_frame");
                Object resolutionObject = featureResult.getAttributes().get("lowps");
                if (timeObject != null && mapNumberObject != null && resolutionObject != null) {
                    DailyImageDTO dailyImage = new DailyImageDTO();
                    try {
                        dailyImage.setTime(ImageDateUtil.parse(timeObject.toString()));
                    } catch (Exception e) {
                        log.error("无效的时相" + e.getMessage(), e);
                        continue;
                    }
                    // Dataset ID and name come from the query result, so they are the same for
                    // every feature of one table.
                    dailyImage.setDatasetId(queryResult.getId());
                    dailyImage.setDatasetName(queryResult.getName());
                    dailyImage.setMapNumber(mapNumberObject.toString());
                    dailyImage.setResolution(Double.parseDouble(resolutionObject.toString()));
                    dailyImage.setObjectId(featureResult.getObjectId().toString());
                    imageList.add(dailyImage);
                }
            }
        }
        return imageList;
    }

    /**
     * Only the first parameter of the group is used as the URL; any others are ignored.
     */
    private String getDailyImageServiceUrl() {
        SysParamGroupDTO sysParamGroup = sysParamsService.getGroupDetail(dailyImageService);
        Assert.notNull(sysParamGroup, "未设置日新图系统参数！");
        if (sysParamGroup.getParams() == null || sysParamGroup.getParams().size() == 0) {
            throw new RuntimeException("未配置日新图服务地址！");
        }
        return sysParamGroup.getParams().get(0).getValue();
    }

}
