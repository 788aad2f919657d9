/*
 * Answers three kinds of daily-image queries and returns images grouped by day, ordered in time.
 * query takes a map of data source to table names from the configured tile service, caching it for
 * ten seconds under one fixed key. It queries every table with an envelope, converts the rows
 * through convertDailyImage and groups them into a timeline. queryPoint instead builds a text
 * condition for a point over the business snapshot dataset and attaches render settings to each
 * dataset. detail picks the finest-resolution image of one day across the given datasets and
 * returns that image's detail.
 */
package com.garralin.imagedb.apply.service.impl;

import cn.hutool.core.date.DateUtil;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.config.dto.sysparam.SysParamGroupDTO;
import com.garralin.adf.dms.config.service.DictionaryService;
import com.garralin.adf.dms.config.service.SysParamsService;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.imagedb.apply.component.IMEServiceHelper;
import com.garralin.imagedb.apply.dto.daily.DailyImageDTO;
import com.garralin.imagedb.apply.dto.daily.DailyImageQueryResult;
import com.garralin.imagedb.apply.dto.daily.DailyImageResult;
import com.garralin.imagedb.apply.service.DailyImageQueryService;
import com.garralin.imagedb.dataset.dto.query.TimeFilterDTO;
import com.garralin.imagedb.dataset.entity.ImgDataset;
import com.garralin.imagedb.dataset.service.ImageDatasetService;
import com.garralin.imagedb.dataset.service.ImageQueryService;
import com.garralin.imagedb.dataset.util.ImageDateUtil;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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

/**
 * 日新图查询接口
 */
@Service
public class DailyImageQueryServiceImpl implements DailyImageQueryService {
    private static final Logger log = LoggerFactory.getLogger(DailyImageQueryServiceImpl.class);
    @Resource
    private GeoDatabaseService geoDatabaseService;
    @Resource
    private SysParamsService sysParamsService;
    @Resource
    private ImageQueryService imageQueryService;
    @Resource
    private ImageDatasetService imageDatasetService;
    @Resource
    private DataSourceService dataSourceService;
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private DictionaryService dictionaryService;
    @Resource
    private IMEServiceHelper imeServiceHelper;

    /**
     * Code of the system parameter group that getDailyImageServiceUrl reads; the first parameter
     * in that group holds the service address.
     */
    private final String dailyImageService = "DailyImageService";

    /**
     * Maps data source key to table names. query always uses the single key "DailyImage", so in
     * practice the cache holds one entry.
     */
    private Cache<String, Map<String, Set<String>>> resultCache;

    @Autowired
    public void initCache() {
        // Spring calls this no-argument @Autowired method during injection, so the cache exists
        // before any query runs. Entries expire ten seconds after being written, which makes query
        // re-read the layer list at most every ten seconds.
        resultCache = Caffeine.newBuilder()
                .expireAfterWrite(10000, TimeUnit.MILLISECONDS)
                .maximumSize(10000)
                .build();
    }


    /**
     * 按时序返回日新图数据
     * 根据 xMin, xMax, yMin, yMax 构造成查询范围，结果按时间分组，且每组时间的数量根据分辨率从小到大排列
     */
    @Override
    public DailyImageQueryResult query(Double xMin, Double xMax, Double yMin, Double yMax) {

        // Arguments are passed as xMin, yMin, xMax, yMax, which is not the order of query's own
        // parameters; the assert rejects a null envelope before any service call.
        IEnvelope envelope = GeometryFunc.createEnvelope(xMin, yMin, xMax, yMax);
        Assert.notNull(envelope, "查询范围异常！");

        // Throws when the parameter group is missing or empty, so no layer query runs without a
        // service address.
        String serviceUrl = getDailyImageServiceUrl();

        DailyImageQueryResult result = new DailyImageQueryResult();

        // The render always points at the daily image service as a DTileService and is set even
        // when no image is found.
        DatasetRenderDTO render = new DatasetRenderDTO();
        render.setUrl(serviceUrl);
        render.setServiceType(ServiceType.DTileService.getValue());
        result.setRender(render);

        String key="DailyImage";
        // On a miss or after expiry, the helper reads the layers again from the service URL and
        // the result is stored for the next ten seconds.
        Map<String, Set<String>> dbKeyLayerMap = resultCache.getIfPresent(key);
        if (dbKeyLayerMap == null) {
            dbKeyLayerMap=imeServiceHelper.getGeoDatabaseLayers(serviceUrl);
            resultCache.put(key,dbKeyLayerMap);
        }

        // One filter is shared by every table query: envelope geometry only, no geometries
        // returned, at most 10000 rows per table.
        QueryFilterDTO filter = new QueryFilterDTO();
        filter.setGeometry(envelope.toWkt());
        filter.setReturnGeometry(false);
        filter.setRows(10000);

        List<DailyImageDTO> imageList = new ArrayList<>();
        // Each data source and table pair is queried separately, and the converted images are
        // concatenated into one list.
        for (String dsKey : dbKeyLayerMap.keySet()) {
            for (String tableName : dbKeyLayerMap.get(dsKey)) {
                DataQueryResult queryResult = geoDatabaseService.queryGeoDataset(dsKey, tableName, filter);
                imageList.addAll(convertDailyImage(queryResult));
            }
        }
        // With no images, the result carries only the render and no timeline.
        if (imageList.size() == 0) {
            return result;
        }
        // Keys are the Date values parsed in convertDailyImage, so images whose times are equal
        // share one group.
        Map<Date, List<DailyImageDTO>> timeGroup = imageList.stream().collect(Collectors.groupingBy(DailyImageDTO::getTime));
        List<DailyImageResult> timeline = new ArrayList<>();
        for (Date time : timeGroup.keySet()) {
            DailyImageResult dailyImageResult = new DailyImageResult();
            dailyImageResult.setTime(time);
            dailyImageResult.setImages(timeGroup.get(time));
            List<DailyImageDTO> list = timeGroup.get(time);
            // Sorts ascending by resolution, finest first. The values are not null here because
            // convertDailyImage skips rows that have no lowps value.
            list.sort(Comparator.comparing(DailyImageDTO::getResolution));
            timeline.add(dailyImageResult);
        }
        // HashMap keys come in no defined order, so the timeline is sorted ascending by date.
        timeline.sort(Comparator.comparing(DailyImageResult::getTime));
        result.setTimeline(timeline);
        return result;
    }

    /**
     * 点选
     */
    @Override
    public List<DailyImageResult> queryPoint(Double x, Double y, String startTime, String endTime, Double minResolution, Double maxResolution) {
        List<String> geometryArray = new ArrayList<>();
        // Builds WKT from the Double string forms; for example x=116.4 and y=39.9 give
        // "POINT(116.4 39.9)".
        geometryArray.add(String.format("POINT(%s %s)", x, y));

        QueryFilterDTO filter = new QueryFilterDTO();
        filter.setGeometryList(geometryArray);
        filter.setReturnGeometry(false);
        filter.setRows(10000);

        // Base condition: "f_image_type = 21 and category = 1".
        String condition = String.format("%s = 21 and category = 1", "f_image_type");

        // The time clause is added only when at least one bound is given. A missing bound becomes
        // 1900-01-01 or 9999-12-31, and only the first converted clause on f_product_time is
        // appended.
        if (StringUtil.isNotEmpty(startTime) || StringUtil.isNotEmpty(endTime)) {
            Date start = StringUtil.isEmpty(startTime) ? ImageDateUtil.parse("1900-01-01") : ImageDateUtil.parse(startTime);
            Date end = StringUtil.isEmpty(endTime) ? ImageDateUtil.parse("9999-12-31") : ImageDateUtil.parse(endTime);
            List<TimeFilterDTO> timeArray = new ArrayList<>();
            TimeFilterDTO timeFilterDTO = new TimeFilterDTO();
            timeFilterDTO.setStartTime(start);
            timeFilterDTO.setEndTime(end);
            timeArray.add(timeFilterDTO);
            List<String> timeFilterList = ImageDateUtil.convertTimeFilters(timeArray, "f_product_time");
            condition += String.format(" and %s", timeFilterList.get(0));
        }
        // A missing bound becomes 0 or Double.MAX_VALUE; for example, min null and max 2.0 append
        // " and (f_resolution >= 0.0 and f_resolution <= 2.0)".
        if (minResolution != null || maxResolution != null) {
            double min = minResolution == null ? 0d : minResolution;
            double max = maxResolution == null ? Double.MAX_VALUE : maxResolution;
            condition += String.format(" and (%s >= %s and %s <= %s)", "f_resolution", min, "f_resolution", max);
        }

        //添加全局影像卫星类型过滤
        try {
            // Satellites whose codes are children of the DIC_NotRxtDom dictionary are excluded.
            // Codes A and B give " and (f_satellite not in ('A','B'))", and the substring call
            // drops the trailing comma before the parentheses are closed.
            DmDictValueDTO notRxtDom = dictionaryService.getDictionaryTree("DIC_NotRxtDom");
            if (notRxtDom != null && notRxtDom.getChildren() != null && notRxtDom.getChildren().size() > 0) {
                condition += String.format(" and (%s not in (", "f_satellite");
                for (DmDictValueDTO item : notRxtDom.getChildren()) {
                    condition += String.format("'%s',", item.getCode());
                }
                condition = condition.substring(0, condition.length() - 1) + "))";
            }
        } catch (Exception e) {
            // A failure while reading the dictionary is logged and not rethrown, so the point
            // query still runs.
            log.error(e.getMessage(), e);
        }

        filter.setCondition(condition);

        DataQueryResult dataQueryResult = dataSourceService.queryData(imageDatasetService.getBusinessSnapshotDatasetId(), filter);

        List<DailyImageDTO> images = new ArrayList<>();

        Map<String, DatasetRenderDTO> renderMap = new HashMap<>();

        // Rows without f_product_time are skipped.
        if (dataQueryResult.getData() != null && dataQueryResult.getData().size() > 0) {
            for (FeatureResult item : dataQueryResult.getData()) {
                Object productTimeObj = item.getAttributes().get("f_product_time");
                if (productTimeObj == null) {
                    continue;
                }
                //时间不带时分秒
                String timeYearMonthDay = ImageDateUtil.format((Date) productTimeObj, "yyyy-MM-dd");
                DailyImageDTO imageResult = new DailyImageDTO();
                imageResult.setTime(ImageDateUtil.parse(timeYearMonthDay));
                imageResult.setDataId(item.getAttributes().get("F_DATAID").toString());
                imageResult.setSatellite(item.getAttributes().get("f_satellite").toString());
                imageResult.setDataName(item.getAttributes().get("F_DATANAME").toString());
                imageResult.setDatasetId(item.getAttributes().get("f_image_dataset_id").toString());
                imageResult.setDataId(item.getAttributes().get("F_DATAID").toString());
                Object resolutionObj = item.getAttributes().get("f_resolution");
                // Resolution may be null here, unlike in convertDailyImage, which is why the sort
                // below places nulls last.
                imageResult.setResolution(resolutionObj == null ? null : Double.parseDouble(resolutionObj.toString()));
                DatasetNameInfo datasetNameInfo = new DatasetNameInfo(imageResult.getDatasetId());
                imageResult.setDatasetName(datasetNameInfo.getShortName());
                // Each dataset id's render is looked up only once per call and is reused by every
                // image of that dataset.
                if (!renderMap.containsKey(imageResult.getDatasetId())) {
                    ImgDataset imageDataset = imageDatasetService.getImgDataset(imageResult.getDatasetId());
                    renderMap.put(imageResult.getDatasetId(), dataSourceManager.getDatasetRender(imageDataset.getGeoDatasetId()));
                }
                images.add(imageResult);
            }
        }
        // Renders are attached only after every row is read, from the per-dataset map.
        for (DailyImageDTO imageResult : images) {
            imageResult.setRender(renderMap.get(imageResult.getDatasetId()));
        }

        // With no images, the grouping is empty and an empty timeline is returned.
        Map<Date, List<DailyImageDTO>> timeGroup = images.stream().collect(Collectors.groupingBy(DailyImageDTO::getTime));
        List<DailyImageResult> timeline = new ArrayList<>();
        for (Date time : timeGroup.keySet()) {
            DailyImageResult dailyImageResult = new DailyImageResult();
            dailyImageResult.setTime(time);
            timeGroup.get(time).sort(Comparator.comparing(DailyImageDTO::getResolution, Comparator.nullsLast(Comparator.naturalOrder())));
            dailyImageResult.setImages(timeGroup.get(time));
            timeline.add(dailyImageResult);
        }
        timeline.sort(Comparator.comparing(DailyImageResult::getTime));
        return timeline;
    }

    /**
     * 根据日期，查询范围和数据集Id查询当天分辨率最高的影像
     */
    @Override
    public DataQueryResult detail(String geometry, List<String> datasetIdArray, String time) {
        // The parsed date bounds the filter; timeStr is used only in the "no image" error message.
        Date date = ImageDateUtil.parse(time);
        String timeStr = DateUtil.format(date, "yyyy-MM-dd");
        QueryFilterDTO filter = new QueryFilterDTO();
        filter.setGeometry(geometry);

        List<TimeFilterDTO> timeArray = new ArrayList<>();
        // Start and end are both set to the parsed date, and the first converted clause on f_time
        // becomes the whole condition.
        TimeFilterDTO filterDTO = new TimeFilterDTO();
        filterDTO.setStartTime(date);
        filterDTO.setEndTime(date);
        timeArray.add(filterDTO);
        List<String> timeFilters = ImageDateUtil.convertTimeFilters(timeArray, "f_time");
        filter.setCondition(timeFilters.get(0));
        filter.setReturnGeometry(false);
        DailyImageDTO targetDailyImage = null;
        // Starts at Double.MAX_VALUE, so any converted image can replace the initial value;
        // resolution is never null here because convertDailyImage skips rows without lowps.
        Double resolution = Double.MAX_VALUE;
        for (String datasetId : datasetIdArray) {
            DataQueryResult queryResult = geoDatabaseService.queryGeoDataset(datasetId, filter);
            List<DailyImageDTO> imageList = convertDailyImage(queryResult);
            for (DailyImageDTO image : imageList) {
                // Every converted image is compared, in query order. Strict less-than keeps the
                // earlier image on ties.
                if (image.getResolution() < resolution) {  // 取分辨率最高的一景
                    resolution = image.getResolution();
                    targetDailyImage = image;
                }
            }
        }
        // No image in any of the listed datasets ends the call with a runtime exception that names
        // the day.
        if (targetDailyImage == null) {
            throw new RuntimeException(String.format("[%s]无影像数据！", timeStr));
        }
        // The image's dataset id is the id of the query result it came from, so it is mapped back
        // to the image dataset through the geo dataset lookup.
        ImgDataset imageDataset = imageDatasetService.getImgDatasetByGeoDatasetId(targetDailyImage.getDatasetId());
        if (imageDataset == null) {
            throw new RuntimeException(String.format("[%s]为发现关联的影像数据集！", targetDailyImage.getDatasetId()));
        }
        // The detail is requested with the image dataset id and the chosen image's data id.
        return imageQueryService.imageDetail(imageDataset.getDatasetId(), targetDailyImage.getDataId(), 256);
    }

    /**
     * 将查询到的图层转成DailyImage集合
     */
    private List<DailyImageDTO> convertDailyImage(DataQueryResult queryResult) {
        // Null or empty query results give an empty list, never null.
        List<DailyImageDTO> imageList = new ArrayList<DailyImageDTO>();
        if (queryResult != null && queryResult.getData() != null && queryResult.getData().size() > 0) {
            for (FeatureResult featureResult : queryResult.getData()) {
                Object timeObject = featureResult.getAttributes().get("f_time"); //时间
                Object classification = featureResult.getAttributes().get("f_classification"); //分类
                Object dataIdObject = featureResult.getAttributes().get("F_DATAID"); //影像Id
                Object resolutionObject = featureResult.getAttributes().get("lowps"); //影像空间分辨率
                // Rows missing the data id, time or lowps value are skipped. lowps is used as the
                // resolution.
                if (dataIdObject == null || timeObject == null || resolutionObject == null) {
                    continue;
                }
                DailyImageDTO dailyImage = new DailyImageDTO();
                try {
                    // A time that cannot be parsed is logged and only that row is skipped; the
                    // other rows are still converted.
                    dailyImage.setTime(ImageDateUtil.parse(timeObject.toString()));
                } catch (Exception e) {
                    log.error("无效的时相" + e.getMessage(), e);
                    continue;
                }
                // Dataset id and name come from the query result, not from the row, so every image
                // from one call shares them.
                dailyImage.setDatasetId(queryResult.getId());
                dailyImage.setDatasetName(queryResult.getName());
                // A non-numeric lowps value makes parseDouble throw NumberFormatException. That
                // exception is not caught here and ends the whole conversion.
                dailyImage.setResolution(Double.parseDouble(resolutionObject.toString()));
                imageList.add(dailyImage);
            }
        }
        return imageList;
    }

    /**
     * 获取日新图配置地址
     */
    private String getDailyImageServiceUrl() {
        // Assert.notNull throws when the group is absent; an empty or null parameter list throws a
        // runtime exception instead.
        SysParamGroupDTO sysParamGroup = sysParamsService.getGroupDetail(dailyImageService);
        Assert.notNull(sysParamGroup, "未设置日新图系统参数！");
        if (sysParamGroup.getParams() == null || sysParamGroup.getParams().size() == 0) {
            throw new RuntimeException("未配置日新图服务地址！");
        }
        // Only the first parameter's value is used, whatever the others hold.
        return sysParamGroup.getParams().get(0).getValue();
    }


}
