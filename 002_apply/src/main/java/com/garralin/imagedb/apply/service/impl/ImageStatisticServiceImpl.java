/*
 * Produces inventory and distribution statistics for image and sample datasets, exports them to a
 * spreadsheet, and answers related lookups against the business snapshot database. The two public
 * statistic entry points first choose display columns from the statistic type and the dataset
 * type. They then delegate to a private builder that assembles a grouped SQL aggregate, reads each
 * result row into a map keyed by those column names and appends a totals row. Export walks the
 * same field list, so a map value reaches the sheet only when its key matches a field name. Each
 * method that opens a workspace closes it, and any cursor, in a finally block; coverage analysis
 * results come from stored rows that a recursive helper turns into a tree.
 */
package com.garralin.imagedb.apply.service.impl;

import cn.hutool.core.util.NumberUtil;

import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.config.properties.DefaultCoordSchemeProperties;
import com.garralin.adf.dms.config.service.DictionaryService;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.imagedb.apply.dao.ImgCoverageAnalyseDao;
import com.garralin.imagedb.apply.dto.statistic.DistributeStatisticFilterDTO;
import com.garralin.imagedb.apply.dto.statistic.ImageStatisticResultDTO;
import com.garralin.imagedb.apply.dto.statistic.RepertoryStatisticFilterDTO;
import com.garralin.imagedb.apply.entity.ImgCoverageAnalyse;
import com.garralin.imagedb.apply.service.ImageStatisticService;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dto.query.CoverageAnalyseResultDTO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryResult;
import com.garralin.imagedb.dataset.dto.query.TimeFilterDTO;
import com.garralin.imagedb.dataset.service.ImageDatasetService;
import com.garralin.imagedb.dataset.service.ImageQueryService;
import com.garralin.imagedb.dataset.util.ImageDateUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * @Description 影像资源统计接口实现
 */
@Service
public class ImageStatisticServiceImpl implements ImageStatisticService {

    private static final Logger log = LoggerFactory.getLogger(ImageStatisticServiceImpl.class);

    /**
     * Supplies the business snapshot data source that every query in this class opens, so all
     * statistics read from that one database.
     */
    @Resource
    private ImageDatasetService imageDatasetService;

    /**
     * Reads stored coverage analysis rows; this class only arranges them into a tree and adds
     * render settings.
     */
    @Resource
    private ImgCoverageAnalyseDao imgCoverageAnalyseDao;

    @Resource
    private DataSourceManager dataSourceManager;

    @Resource
    private GeoDatabaseService geoDatabaseService;

    @Resource
    private ImageQueryService imageQueryService;

    @Resource
    private DictionaryService dictionaryService;

    /**
     * Its SRID decides whether the area expression casts geometries to geography; when no SRID is
     * configured the code falls back to a fixed value.
     */
    @Resource
    private DefaultCoordSchemeProperties defaultCoordSchemeProperties;

    /**
     * Builds the column list before filling rows. Types 3 and 4 put the time bucket in the name
     * column, type 2 puts the data type or classification scheme there, and types 5 and 6 add a
     * separate time column after it. Only the original and processed image types and the two
     * sample types run a query; every other type gets headers and an empty result list.
     */
    @Override
    public ImageStatisticResultDTO repertoryStatistic(RepertoryStatisticFilterDTO filterDTO) {
        ImageDatasetTypeEnum imageType = ImageDatasetTypeEnum.getByValue(filterDTO.getImageType());
        ImageStatisticResultDTO resultDTO = new ImageStatisticResultDTO();
        List<ReturnField> displayFields = new ArrayList<>();
        // Types 3 and 4 group by time alone, so the name column is labelled as time here and the
        // switch below adds no second name column for them.
        if(filterDTO.getStatisticType() == 3 || filterDTO.getStatisticType() == 4){
            displayFields.add(new ReturnField("name", "时间"));
        }
        switch (imageType){
            case OriginalImageDataset:
            case ProcessedImageDataset:
                if(filterDTO.getStatisticType() == 2){
                    displayFields.add(new ReturnField("name", "数据类型"));
                }else if(filterDTO.getStatisticType() == 5 || filterDTO.getStatisticType() == 6){
                    displayFields.add(new ReturnField("name", "数据类型"));
                    displayFields.add(new ReturnField("time", "时间"));
                }
                // The keys count, dataSize and coverArea match the keys that
                // statisticImageBusiness puts on each row map, which is how export finds the
                // values.
                displayFields.add(new ReturnField("count", "数据量（景）"));
                displayFields.add(new ReturnField("dataSize", "数据大小（GB）"));
                displayFields.add(new ReturnField("coverArea", "覆盖面积（KM2）"));
                resultDTO.setStatResults(statisticImageBusiness(filterDTO, imageType));
                break;
            case ImageSampleImageDataset:
            case TileSampleImageDataset:
                if(filterDTO.getStatisticType() == 2){
                    displayFields.add(new ReturnField("name", "分类方案"));
                }else if(filterDTO.getStatisticType() == 5 || filterDTO.getStatisticType() == 6){
                    displayFields.add(new ReturnField("name", "分类方案"));
                    displayFields.add(new ReturnField("time", "时间"));
                }
                // Sample rows carry no area, so no coverArea column is offered.
                displayFields.add(new ReturnField("count", "样本数量"));
                displayFields.add(new ReturnField("dataSize", "数据大小（GB）"));
                resultDTO.setStatResults(statisticSampleTable(filterDTO, imageType));
                break;
            default:
                //todo 产品库暂不支持产品数据
                if(filterDTO.getStatisticType() == 2){
                    displayFields.add(new ReturnField("name", "产品类型"));
                }else if(filterDTO.getStatisticType() == 5 || filterDTO.getStatisticType() == 6){
                    displayFields.add(new ReturnField("name", "产品类型"));
                    displayFields.add(new ReturnField("time", "时间"));
                }
                displayFields.add(new ReturnField("count", "产品数量"));
                displayFields.add(new ReturnField("dataSize", "数据大小（GB）"));
                // No query runs for other dataset types; the caller receives the headers with no
                // rows.
                resultDTO.setStatResults(new ArrayList<>());
                break;
        }
        resultDTO.setFields(displayFields);
        return resultDTO;
    }

    /**
     * Same column-then-rows pattern as the inventory statistic, but for distributed order data.
     * Only the original and processed image types run a query; sample and product types return
     * headers only.
     */
    @Override
    public ImageStatisticResultDTO distributeStatistic(DistributeStatisticFilterDTO filterDTO) {
        ImageDatasetTypeEnum imageType = ImageDatasetTypeEnum.getByValue(filterDTO.getImageType());
        ImageStatisticResultDTO resultDTO = new ImageStatisticResultDTO();
        List<ReturnField> displayFields = new ArrayList<>();
        // Type 1 groups by distributing unit and types 3 and 4 by time; both reuse the name key,
        // which the private builder fills from its group alias.
        if(filterDTO.getStatisticType() == 3 || filterDTO.getStatisticType() == 4){
            displayFields.add(new ReturnField("name", "时间"));
        }else if(filterDTO.getStatisticType() == 1){
            displayFields.add(new ReturnField("name", "分发单位"));
        }

        switch (imageType){
            case OriginalImageDataset:
            case ProcessedImageDataset:
                if(filterDTO.getStatisticType() == 2){
                    displayFields.add(new ReturnField("name", "数据类型"));
                }else if(filterDTO.getStatisticType() == 7){
                    displayFields.add(new ReturnField("year", "年"));
                    displayFields.add(new ReturnField("month", "月"));
                    displayFields.add(new ReturnField("department", "分发单位"));
                    displayFields.add(new ReturnField("satellite", "数据类型"));
                }
                displayFields.add(new ReturnField("count", "数据量（景）"));
                displayFields.add(new ReturnField("dataSize", "数据大小（GB）"));
                displayFields.add(new ReturnField("coverArea", "覆盖面积（KM2）"));
                // Resolves to the private overload through its parameter types; that overload
                // queries order lines joined to the snapshot catalog.
                resultDTO.setStatResults(distributeStatistic(filterDTO, imageType));
                break;
            case ImageSampleImageDataset:
            case TileSampleImageDataset:
                if(filterDTO.getStatisticType() == 2){
                    displayFields.add(new ReturnField("name", "分类方案"));
                }else if(filterDTO.getStatisticType() == 7){
                    displayFields.add(new ReturnField("year", "年"));
                    displayFields.add(new ReturnField("month", "月"));
                    displayFields.add(new ReturnField("department", "分发单位"));
                    displayFields.add(new ReturnField("name", "分类方案"));
                }
                displayFields.add(new ReturnField("count", "样本数量"));
                displayFields.add(new ReturnField("dataSize", "数据大小（GB）"));
                resultDTO.setStatResults(new ArrayList<>());
                break;
            default:
                //todo 产品库暂不支持产品数据
                if(filterDTO.getStatisticType() == 2){
                    displayFields.add(new ReturnField("name", "产品类型"));
                }else if(filterDTO.getStatisticType() == 7){
                    displayFields.add(new ReturnField("year", "年"));
                    displayFields.add(new ReturnField("month", "月"));
                    displayFields.add(new ReturnField("department", "分发单位"));
                    displayFields.add(new ReturnField("name", "产品类型"));
                }
                displayFields.add(new ReturnField("count", "产品数量"));
                displayFields.add(new ReturnField("dataSize", "数据大小（GB）"));
                resultDTO.setStatResults(new ArrayList<>());
                break;
        }
        resultDTO.setFields(displayFields);
        return resultDTO;
    }

    /**
     * Writes one header row of field aliases, then one row per result map in field-list order. A
     * field with no matching key in a map gives a null cell, which is why the totals rows set name
     * together with time or year, so that whichever of these is the first column shows the total
     * label.
     */
    @Override
    public void exportStatisticResult(ImageStatisticResultDTO resultDTO) {
        // The file name is the current time to the minute plus .xls, so two exports within the
        // same minute get the same name.
        String fileName = ImageDateUtil.format(new Date(), "yyyyMMddHH:mm") + ".xls";
        List<List<Object>> datas = new ArrayList<>();
        List<Object> title = new LinkedList<>();
        for(ReturnField returnField : resultDTO.getFields()){
            title.add(returnField.getAlias());
        }
        datas.add(title);
        for(Map<String, Object> mapItem : resultDTO.getStatResults()){
            List<Object> data = new LinkedList<>();
            for(ReturnField returnField : resultDTO.getFields()){
                Object value = mapItem.get(returnField.getName());
                data.add(value);
            }
            datas.add(data);
        }
        DownloadUtil.downloadExcelFile(fileName, datas);
    }

    /**
     * Delegates straight to the DAO; the years come from the stored coverage analysis rows for the
     * given image type.
     */
    @Override
    public List<Integer> getCoverageAnalyseYears(Integer imageType) {
        return imgCoverageAnalyseDao.selectYears(imageType);
    }

    @Override
    public CoverageAnalyseResultDTO getCoverageAnalyseResult(Integer year,Integer timeType,Integer imageType) {
        // Loads the stored rows for one year and time grouping. When there are none, a single root
        // with zero coverage, zero count and a 0B size is built, so callers always receive a root
        // node.
        List<ImgCoverageAnalyse> analyseResultList = imgCoverageAnalyseDao.selectByTimeGroup(year, timeType, imageType);
        if(analyseResultList == null || analyseResultList.size() == 0){
            //一个数据都没有，直接构建一个默认返回值
            CoverageAnalyseResultDTO rootResult = new CoverageAnalyseResultDTO();
            // The id of the default root is a random UUID with its dashes removed.
            rootResult.setId(UUID.randomUUID().toString().replace("-",""));
            rootResult.setObjectIdArray(new ArrayList<>());
            rootResult.setPid(null);
            rootResult.setSatellite("总体覆盖");
            rootResult.setSensor("");
            rootResult.setCoveragePercent(0D);
            rootResult.setCount(0);
            rootResult.setDataSize("0B");
            return rootResult;
        }
        // Groups rows by parent id. Top-level rows use the group id "-1", and the recursive
        // converter follows item ids to their child groups.
        Map<String, List<ImgCoverageAnalyse>> groupMap = analyseResultList.stream()
                .collect(Collectors.groupingBy(ImgCoverageAnalyse::getGroupId));
        List<CoverageAnalyseResultDTO> resultList = convertCoverageAnalyseResult(groupMap, "-1");
        // Only the first top-level node becomes the returned root; the rest of the tree hangs
        // below it as children.
        CoverageAnalyseResultDTO rootResult = resultList.get(0);
        //查询数据集
        DatasetDTO datasetDTO = geoDatabaseService.getDatasetDetail(
                imageDatasetService.getBusinessSnapshotDataSource(), DatasetTypeEnum.FeatureClass,
                "tbimg_coverageanalyse");
        // Render settings come from the coverage analysis feature class definition in the same
        // snapshot data source.
        rootResult.setRangeRender(datasetDTO.getRender());
        // The root's object id list is replaced with an empty one after conversion, so the root
        // carries no object id while its descendants keep theirs.
        rootResult.setObjectIdArray(new ArrayList<>());
        return rootResult;
    }

    /**
     * Counts, or totals the size of, original imagery imported on the given day whose satellite
     * falls in the sensor group whose dictionary code equals name. The dictionary is checked
     * first, then catalog features are scanned and filtered in Java by group membership.
     */
    @Override
    public String statOriginalImageDataByImportTime(Date time, String name, Integer statType) {
        //查询传感器分类字典
        DmDictValueDTO originalDictValue = dictionaryService.getDictionaryTree("DIC_SensorClassification");
        // A missing dictionary, a dictionary with no children, or a name that is not a direct
        // child's code each throw before any database work.
        if(originalDictValue == null){
            throw new RuntimeException("未找到传感器分类字典DIC_SensorClassification");
        }
        if(originalDictValue.getChildren() == null || originalDictValue.getChildren().size() == 0){
            throw new RuntimeException("未找到传感器分类字典DIC_SensorClassification的子项");
        }
        long dataSizeSum = 0L;
        int dataCount = 0;
        boolean findName = false;
        // The loop keeps going after a match, but the result is the same: findName becomes true if
        // any child code equals name.
        for(DmDictValueDTO child : originalDictValue.getChildren()){
            if(child.getCode().equals(name)){
                findName = true;
            }
        }
        if(!findName){
            throw new RuntimeException("未找到传感器分类字典DIC_SensorClassification的子项" + name);
        }
        //根据传感器字典，查询分组卫星字典
        Map<String, List<String>> originalGroup = imageQueryService
                .getSatelliteGroup(originalDictValue, null, new ArrayList<>());
        //开启遍历数据库,建立时间过滤语句
        DataSourceDTO targetDatabase = imageDatasetService.getBusinessSnapshotDataSource();
        // The satellite-to-group map built from the dictionary decides membership. Each feature's
        // satellite is looked up, and only the first group name listed for it is compared with
        // name.
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(targetDatabase);
        if (null == workspace) {
            throw new RuntimeException("数据源连接失败！");
        }
        // Start and end are both the given time. The date util turns this single filter into a
        // clause on f_import_time, and only its first element is used.
        List<TimeFilterDTO> timeArray = new ArrayList<>();
        TimeFilterDTO timeFilter = new TimeFilterDTO();
        timeFilter.setStartTime(time);
        timeFilter.setEndTime(time);
        timeArray.add(timeFilter);
        List<String> filterArray = ImageDateUtil.convertTimeFilters(timeArray, "f_import_time");
        IQueryFilter queryFilter = new QueryFilter();
        // The where clause adds a fixed image type value; grouping by sensor class is not done in
        // SQL but in the loop below.
        queryFilter.setWhereClause(filterArray.get(0)+" and f_image_type = 11");
        IFeatureCursor cursor = null;
        try {
            IFeatureClass businessSnapshotFc = workspace.openFeatureClass("GWMD_tbimg_businesssnapshot_CAT");
            cursor = businessSnapshotFc.searchFeature(queryFilter);
            IFeature feature = null;
            while((feature = cursor.nextFeature()) != null){
                String satellite = feature.getValue("f_satellite").toString();
                Long dataSize = Long.parseLong(feature.getValue("F_DATASIZE").toString());
                // Satellites missing from the group map are skipped, so data with an unclassified
                // satellite is never counted.
                if(originalGroup.containsKey(satellite)){
                    List<String> groupNames = originalGroup.get(satellite);
                    String groupName = groupNames.get(0);
                    if(groupName.equals(name)){
                        dataSizeSum += dataSize;
                        dataCount += 1;
                    }
                }
            }
            // statType 1 returns the scene count as text; any other value returns the summed size
            // with a unit.
            if(statType == 1){
                //数据量
                return dataCount + "";
            }else{
                // The size is divided by 1024, rounding to two places at each step, while it stays
                // strictly above 1024. For example 1536 bytes becomes "1.50 KB" and 3221225472
                // becomes "3.00 GB", while exactly 1024 stays "1024 B".
                BigDecimal bigDecimal = new BigDecimal(dataSizeSum + "");
                //B,KB,MB,GB,TB
                String[] unit = new String[] {"B","KB","MB","GB","TB"};
                int index = 0;
                while(bigDecimal.compareTo(new BigDecimal(1024)) > 0){
                    index++;
                    bigDecimal = bigDecimal.divide(new BigDecimal(1024), 2, RoundingMode.HALF_UP);
                }
                return bigDecimal + " " + unit[index];
            }
        }finally {
            // The cursor is released before the workspace is closed, whether the scan finished or
            // threw.
            if(cursor != null) {
                cursor.release();
            }
            workspace.close();
        }
    }


    @Override
    public List<String> statImageDayInMonth(Integer year,Integer month, Integer imageType, Integer timeType) {
        // Months outside 1 to 12 are rejected before the range is built, so the computed next
        // month is always valid.
        if(month < 1 || month > 12){
            throw new RuntimeException("月份超出范围！");
        }
        // The end bound is the first day of the next month, which gives a half-open range; month
        // 12 rolls over to month 1 of the following year.
        Integer nextYear = year;
        Integer nextMonth = month + 1;
        if(nextMonth > 12){
            ++nextYear;
            nextMonth = 1;
        }
        // timeType 1 selects product time; null or any other value selects import time.
        // queryOriginalImageByImportTime applies the same rule.
        String timeFilterFld =  (timeType != null && 1 == timeType) ? "f_product_time" : "f_import_time";
        // Month numbers are not zero-padded: year Y with month 3 gives the bounds Y-3-01 and
        // Y-4-01.
        String statSql = String.format("select distinct(%s) as time from GWMD_tbimg_businesssnapshot_CAT where " +
                "f_image_type = %d and %s >= '%d-%d-01' AND %s < '%d-%d-01'",timeFilterFld,
                imageType, timeFilterFld, year,month,timeFilterFld, nextYear,nextMonth);
        DataSourceDTO dataSource = imageDatasetService.getBusinessSnapshotDataSource();
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSource);
        Assert.notNull(workspace, "数据源连接失败！");
        List<String> dateList = new ArrayList<>();
        try{
            // Distinct applies to the raw timestamp, so several rows can fall on one day.
            // Formatting each value to yyyy-MM-dd and checking contains collapses them, keeping
            // the order the query returned; each value is cast to Date.
            List<Map<String, Object>> queryResults = workspace.queryList(statSql);
            for(Map<String, Object> item : queryResults){
                //转换日期格式
                String dateDay = ImageDateUtil.format((Date)item.get("time"), "yyyy-MM-dd");
                if(!dateList.contains(dateDay)){
                    dateList.add(dateDay);
                }
            }
        }finally {
            workspace.close();
        }
        return dateList;
    }

    /**
     * Builds a one-day clause on the chosen time field plus the image type, and asks for a total
     * count and no geometry, paged by pageIndex and rows. The dataset type handed to the query
     * service is always the original image dataset; imageType only enters the where clause.
     */
    @Override
    public ImageQueryResult queryOriginalImageByImportTime(Date time, Integer timeType, Integer imageType, Integer pageIndex, Integer rows) {
        List<TimeFilterDTO> timeArray = new ArrayList<>();
        TimeFilterDTO timeFilter = new TimeFilterDTO();
        timeFilter.setStartTime(time);
        timeFilter.setEndTime(time);
        timeArray.add(timeFilter);
        String timeFilterFld =  (timeType != null && 1 == timeType) ? "f_product_time" : "f_import_time";
        List<String> filterArray = ImageDateUtil.convertTimeFilters(timeArray, timeFilterFld);
        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        queryFilterDTO.setCondition(filterArray.get(0) + String.format(" and f_image_type = %d", imageType));
        queryFilterDTO.setReturnCount(true);
        queryFilterDTO.setReturnGeometry(false);
        queryFilterDTO.setPageIndex(pageIndex);
        queryFilterDTO.setRows(rows);
        return imageQueryService.query(queryFilterDTO, 0,ImageDatasetTypeEnum.OriginalImageDataset);
    }

    @Override
    public List<String> getSatelliteNameList(Integer statType, Integer imageType) {
        String dsKey = imageDatasetService.getBusinessSnapshotDataSource().getKey();
        QueryFilterBasicDTO queryFilter = new QueryFilterBasicDTO();
        queryFilter.setCondition("f_image_type = " + imageType);
        queryFilter.setFields("f_satellite");
        String datasetName = "";
        // A null statType or 1 reads the snapshot catalog table, 2 reads the order image table,
        // and any other value throws.
        if(statType == null || statType == 1){
            datasetName = "GWMD_tbimg_businesssnapshot_CAT";
        }else if(statType == 2){
            datasetName = "tbimg_order_img";
        }else{
            throw new RuntimeException("未定义的统计类型 1-库存统计， 2-分发统计");
        }
        // The service returns at most 1000 distinct satellite values for the image type; nulls are
        // dropped below and the rest converted with toString.
        List<Object> uniqValues = geoDatabaseService.queryDataFieldUniqValues(dsKey,
                datasetName,queryFilter,1000);
        List<String> result = new ArrayList<>();
        for(Object uniqValue : uniqValues){
            if(uniqValue != null){
                result.add(uniqValue.toString());
            }
        }
        return result;
    }

    /**
     * 影像库存统计
     * @param filterDTO 过滤条件
     * @param imageType 影像库类型
     * @return 统计结果
     */
    private List<Map<String, Object>> statisticImageBusiness(RepertoryStatisticFilterDTO filterDTO, ImageDatasetTypeEnum imageType){
        // Builds a grouped aggregate over the snapshot catalog. The select list is the group
        // expression, a distinct data id count, the size sum and the area of the union of shapes,
        // and the postfix clause groups and orders by the group alias.
        List<Map<String, Object>> statResults = new ArrayList<>();
        SpatialQueryFilter queryFilter = new SpatialQueryFilter();
        // getTimeFilterType is unboxed here, so it must be non-null; 1 picks product time and any
        // other value picks import time.
        String timeFilterFld =  ( 1 == filterDTO.getTimeFilterType()) ? "f_product_time" : "f_import_time";
        List<String> queryFieldList = new ArrayList<>();//查询字段列表
        String groupFld = "f_satellite";
        String queryGroupFld = "f_satellite";
        //处理统计类型
        switch (filterDTO.getStatisticType()){
            case 2://按数据类型
                queryGroupFld = "f_satellite";
                groupFld = "f_satellite";
                break;
            case 3://按月分类统计
                // Month buckets are zero-padded year-month strings, so ordering by the alias sorts
                // them chronologically.
                queryGroupFld = String.format("TO_CHAR(%s, 'YYYY-MM') AS month", timeFilterFld);
                groupFld = "month";
                break;
            case 4://按年统计
                queryGroupFld = String.format("TO_CHAR(%s, 'YYYY') AS year_quarter", timeFilterFld);
                groupFld = "year_quarter";
                break;
            case 5://数据类型-月统计
                queryGroupFld = String.format("f_satellite, TO_CHAR(%s, 'YYYY-MM') AS month", timeFilterFld);
                groupFld = "f_satellite, month";
                break;
            case 6://数据类型-年统计
                queryGroupFld = String.format("f_satellite, TO_CHAR(%s, 'YYYY') AS year", timeFilterFld);
                groupFld = "f_satellite, year";
                break;
            default:
                break;
        }
        queryFieldList.add(queryGroupFld);
        //数量查询字段
        queryFieldList.add(String.format("Count(distinct %s) as count", "f_dataid"));
        //大小查询字段
        queryFieldList.add(String.format("Sum(%s) as sum", "f_datasize"));
        //面积字段
        int srid = defaultCoordSchemeProperties.getSrid() == null ? 4490 : defaultCoordSchemeProperties.getSrid();
        // A geographic reference system makes the query cast to geography so that ST_Area yields
        // square metres, which convertKM2 turns into square kilometres. A projected system
        // measures area in that system's units.
        ISpatialReferenceSystem sp = SpatialReferenceSystemFunc.createSpatialReference(srid);
        if(sp != null && sp.getType() == SpatialReferenceSystemType.Geographic){
            queryFieldList.add("ST_Area(ST_Union(shape)::geography) AS area_sq");
        }else {
            queryFieldList.add("ST_Area(ST_Union(shape)) AS area_sq");
        }
        String queryFields = String.join(",", queryFieldList);
        queryFilter.setSubFields(queryFields);
        String postfix = String.format(" group by %s order by %s", groupFld, groupFld);
        queryFilter.setPostfixClause(postfix);
        //设置查询条件
        queryFilter.setWhereClause(String.format("%s = %d", "f_image_type", imageType.getValue()));

        // Each selected satellite becomes an equality test with single quotes doubled. The tests
        // are OR-ed inside parentheses so they combine by AND with the image type condition.
        if(filterDTO.getSatelliteNameArray() != null && filterDTO.getSatelliteNameArray().size() > 0){
            List<String> satelliteFilters = ListUtil.convertAll(filterDTO.getSatelliteNameArray(),
                    satelliteName -> String.format("f_satellite = '%s'", String.valueOf(satelliteName).replace("'", "''")));
            queryFilter.setWhereClause(String.format("%s and (%s)", queryFilter.getWhereClause(), String.join(" or ",satelliteFilters)));
        }
        //查询条件
        if(filterDTO.getTimeFilter() != null) {
            // Only one time filter is supported; its converted clauses are OR-ed and then appended
            // with AND.
            List<TimeFilterDTO> timeFilterList = new ArrayList<>();
            timeFilterList.add(filterDTO.getTimeFilter());
            List<String> timeFilterStrList = ImageDateUtil.convertTimeFilters(timeFilterList, timeFilterFld);
            String timeFilter = String.join(" or ", timeFilterStrList);
            queryFilter.setWhereClause(queryFilter.getWhereClause() + " and " + timeFilter);
        }
        //执行查询
        DataSourceDTO dataSource = imageDatasetService.getBusinessSnapshotDataSource();
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSource);
        Assert.notNull(workspace, "数据源连接失败！");
        int countSum = 0;
        double dataSizeSum = 0;
        double coverAreaSum = 0;
        ICursor cursor = null;
        try{
            IFeatureClass catFc = workspace.openFeatureClass("GWMD_tbimg_businesssnapshot_CAT");
            // The feature class is used through its table interface, so the cursor returns plain
            // rows whose aggregate aliases can be read by name.
            ITable table = (ITable) catFc;
            cursor = table.searchRow(queryFilter);
            IRow row = cursor.nextRow();
            while (row != null){
                Map<String, Object> statResult = new HashMap<>(0);
                // Types 5 and 6 select two group values, so groupFld holds two aliases and cannot
                // be read as one column. The satellite therefore fills name and the month or year
                // alias fills time; every other type reads its single alias through groupFld.
                if (filterDTO.getStatisticType() == 5) {
                    statResult.put("name", row.getValue("f_satellite"));
                    statResult.put("time", row.getValue("month"));
                }else if (filterDTO.getStatisticType() == 6) {
                    statResult.put("name", row.getValue("f_satellite"));
                    statResult.put("time", row.getValue("year"));
                }else{
                    statResult.put("name", row.getValue(groupFld));
                }
                statResult.put("count", row.getValue("count"));
                // The sum alias is in bytes and becomes a GB string with two decimals; the area
                // becomes a km² string with two decimals.
                statResult.put("dataSize", convertByte2GB(row.getValue("sum")));
                statResult.put("coverArea", convertKM2(row.getValue("area_sq")));
                statResults.add(statResult);
                row = cursor.nextRow();
                // Totals are built from the already rounded strings, so the total size is the sum
                // of the displayed values. For example, rows of 1.004 and 2.004 GB show 1.00 and
                // 2.00 and total 3.00, not 3.01.
                countSum += Integer.parseInt(statResult.get("count").toString());
                dataSizeSum += Double.parseDouble(statResult.get("dataSize").toString());
                coverAreaSum += Double.parseDouble(statResult.get("coverArea").toString());
            }
        }finally {
            if(cursor != null) {
                cursor.release();
            }
            workspace.close();
        }
        // The totals row is added only when at least one group row exists; it sets both name and
        // time so the first column shows the total label in either layout.
        if(statResults.size() > 0){
            //统计合计
            Map<String, Object> statResult = new HashMap<>(0);
            statResult.put("name", "合计");
            statResult.put("time", "合计");
            statResult.put("count", countSum);
            statResult.put("dataSize", NumberUtil.round(dataSizeSum, 2) + "");
            statResult.put("coverArea", NumberUtil.round(coverAreaSum, 2) + "");
            statResults.add(statResult);
        }
        return statResults;
    }

    /**
     * 样本数据库存统计
     * @param filterDTO 过滤条件
     * @param imageType 样本库类型
     * @return 统计结果
     */
    private List<Map<String, Object>> statisticSampleTable(RepertoryStatisticFilterDTO filterDTO, ImageDatasetTypeEnum imageType){
        // Same aggregation pattern as the image statistic, but over the sample data table grouped
        // by classification scheme. It always uses import time and has no area column and no
        // satellite filter.
        List<Map<String, Object>> statResults = new ArrayList<>();
        SpatialQueryFilter queryFilter = new SpatialQueryFilter();
        List<String> queryFieldList = new ArrayList<>();//查询字段列表
        //样本库统计使用影像的导入时间
        String timeFilterFld =  "f_import_time";
        String groupFld = "samplescheme";
        String queryGroupFld = "samplescheme";
        //处理统计类型
        switch (filterDTO.getStatisticType()){
            case 2://按分类方案
                queryGroupFld = "samplescheme";
                groupFld = "samplescheme";
                break;
            case 3://按月分类统计
                queryGroupFld = String.format("TO_CHAR(%s, 'YYYY-MM') AS month", timeFilterFld);
                groupFld = "month";
                break;
            case 4://按年统计
                queryGroupFld = String.format("TO_CHAR(%s, 'YYYY') AS year_quarter", timeFilterFld);
                groupFld = "year_quarter";
                break;
            case 5://分类方案-月统计
                queryGroupFld = String.format("samplescheme, TO_CHAR(%s, 'YYYY-MM') AS month", timeFilterFld);
                groupFld = "samplescheme, month";
                break;
            case 6://分类方案-年统计
                queryGroupFld = String.format("samplescheme, TO_CHAR(%s, 'YYYY') AS year", timeFilterFld);
                groupFld = "samplescheme, year";
                break;
            default:
                break;
        }
        queryFieldList.add(queryGroupFld);
        //数量查询字段
        queryFieldList.add(String.format("Count(distinct %s) as count", "f_dataid"));
        //大小查询字段
        queryFieldList.add(String.format("Sum(%s) as sum", "f_datasize"));
        String queryFields = String.join(",", queryFieldList);
        queryFilter.setSubFields(queryFields);
        String postfix = String.format(" group by %s order by %s", groupFld, groupFld);
        queryFilter.setPostfixClause(postfix);
        //设置查询条件
        queryFilter.setWhereClause(String.format("%s = %d", "f_image_type", imageType.getValue()));

        //查询条件
        if(filterDTO.getTimeFilter() != null){
            List<TimeFilterDTO> timeFilterList = new ArrayList<>();
            timeFilterList.add(filterDTO.getTimeFilter());
            List<String> timeFilterStrList = ImageDateUtil.convertTimeFilters(timeFilterList, timeFilterFld);
            String timeFilter = String.join(" or ", timeFilterStrList);
            queryFilter.setWhereClause(queryFilter.getWhereClause() + " and " + timeFilter);
        }
        //执行查询
        DataSourceDTO dataSource = imageDatasetService.getBusinessSnapshotDataSource();
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSource);
        Assert.notNull(workspace, "数据源连接失败！");
        int countSum = 0;
        double dataSizeSum = 0;
        ICursor cursor = null;
        try{
            // The sample table is opened from the same business snapshot workspace as the catalog.
            IFeatureClass catFc = workspace.openFeatureClass("tb_sample_data");
            ITable table = (ITable) catFc;
            cursor = table.searchRow(queryFilter);
            IRow row = cursor.nextRow();
            while (row != null){
                Map<String, Object> statResult = new HashMap<>(0);
                // As with images, types 5 and 6 have a two-alias groupFld, so the scheme and the
                // time alias are read separately.
                if (filterDTO.getStatisticType() == 5) {
                    statResult.put("name", row.getValue("samplescheme"));
                    statResult.put("time", row.getValue("month"));
                }else if (filterDTO.getStatisticType() == 6) {
                    statResult.put("name", row.getValue("samplescheme"));
                    statResult.put("time", row.getValue("year"));
                }else{
                    statResult.put("name", row.getValue(groupFld));
                }
                statResult.put("count", row.getValue("count"));
                statResult.put("dataSize", convertByte2GB(row.getValue("sum")));
                statResults.add(statResult);
                row = cursor.nextRow();
                // Totals are again summed from the two-decimal size strings and the parsed
                // per-group counts.
                countSum += Integer.parseInt(statResult.get("count").toString());
                dataSizeSum += Double.parseDouble(statResult.get("dataSize").toString());
            }
        }finally {
            if(cursor != null) {
                cursor.release();
            }
            workspace.close();
        }
        if(statResults.size() > 0){
            //统计合计
            Map<String, Object> statResult = new HashMap<>(0);
            statResult.put("name", "合计");
            statResult.put("time", "合计");
            statResult.put("count", countSum);
            statResult.put("dataSize", NumberUtil.round(dataSizeSum, 2) + "");
            statResults.add(statResult);
        }
        return statResults;
    }

    /**
     * 影像分发统计
     * @param filterDTO 过滤条件
     * @param imageType 影像库类型
     * @return 统计结果
     */
    private List<Map<String, Object>> distributeStatistic(DistributeStatisticFilterDTO filterDTO, ImageDatasetTypeEnum imageType){
        // Runs raw SQL over order image lines joined to their order and to the snapshot catalog.
        // It keeps only orders whose status is '2' and lines of the given image type, grouped and
        // ordered by the requested key.
        List<Map<String, Object>> statResults = new ArrayList<>();
        // All time grouping and filtering here uses the order approval time rather than the
        // catalog's import or product time.
        String timeFilterFld =  "f_approvaltime";
        List<String> queryFieldList = new ArrayList<>();//查询字段列表
        String groupFld = "f_apply_userunit";
        String queryGroupFld = "f_apply_userunit";
        //处理统计类型
        switch (filterDTO.getStatisticType()){
            case 1://按分发单位
                queryGroupFld = "f_apply_userunit";
                groupFld = "f_apply_userunit";
                break;
            case 2://按数据类型
                // The satellite comes from the order line and is aliased f_satellite_img, the key
                // read back for types 2 and 7.
                queryGroupFld = "tbimg_order_img.f_satellite as f_satellite_img";
                groupFld = "f_satellite_img";
                break;
            case 3://按月分类统计
                queryGroupFld = String.format("TO_CHAR(%s, 'YYYY-MM') AS month", timeFilterFld);
                groupFld = "month";
                break;
            case 4://按年统计
                queryGroupFld = String.format("TO_CHAR(%s, 'YYYY') AS year_quarter", timeFilterFld);
                groupFld = "year_quarter";
                break;
            case 7://按年月分发单位-数据类型
                // Type 7 groups by four keys; year and year-month are separate aliases, so each
                // row carries both.
                queryGroupFld = String.format("TO_CHAR(%s, 'YYYY') AS year, TO_CHAR(%s, 'YYYY-MM') AS month, " +
                        "f_apply_userunit, tbimg_order_img.f_satellite as f_satellite_img", timeFilterFld, timeFilterFld);
                groupFld = "year, month, f_apply_userunit, f_satellite_img";
                break;
            default:
                break;
        }
        // After the group expression come a count of order lines, the summed line size and the
        // union area of the matching catalog shapes. The count is not distinct, so an item
        // distributed in two orders counts twice, unlike the distinct count in the inventory
        // statistic.
        queryFieldList.add(queryGroupFld);
        //数量查询字段
        queryFieldList.add(String.format("Count(%s) as count", "tbimg_order_img.f_dataid"));
        //大小查询字段
        queryFieldList.add(String.format("Sum(%s) as sum", "tbimg_order_img.f_data_size"));
        // 面积查询字段
        int srid = defaultCoordSchemeProperties.getSrid() == null ? 4490 : defaultCoordSchemeProperties.getSrid();
        // Same geography switch as the inventory statistic, with the shape column qualified by the
        // catalog table name because several tables are joined.
        ISpatialReferenceSystem sp = SpatialReferenceSystemFunc.createSpatialReference(srid);
        if(sp != null && sp.getType() == SpatialReferenceSystemType.Geographic){
            queryFieldList.add("ST_Area(ST_Union(gwmd_tbimg_businesssnapshot_cat.shape)::geography) AS area_sq");
        }else {
            queryFieldList.add("ST_Area(ST_Union(gwmd_tbimg_businesssnapshot_cat.shape)) AS area_sq");
        }

        String queryFields = String.join(",", queryFieldList);
        // condition starts empty and each part begins with " and ", so it can follow the image
        // type test directly; with only a satellite filter it becomes " and (...)".
        String condition = "";
        // 查询条件
        if (filterDTO.getTimeFilter() != null) {
            List<TimeFilterDTO> timeFilterList = new ArrayList<>();
            timeFilterList.add(filterDTO.getTimeFilter());
            String timeFilter = String.join(" or ", ImageDateUtil.convertTimeFilters(timeFilterList, timeFilterFld));
            condition = " and " + timeFilter;
        }
        if (filterDTO.getSatelliteNameArray() != null && filterDTO.getSatelliteNameArray().size() > 0) {
            List<String> satelliteFilters = ListUtil.convertAll(filterDTO.getSatelliteNameArray(),
                    satelliteName -> String.format("tbimg_order_img.f_satellite = '%s'", String.valueOf(satelliteName).replace("'", "''")));
            condition = String.format("%s and (%s)", condition, String.join(" or ", satelliteFilters));
        }
        DataSourceDTO dataSource = imageDatasetService.getBusinessSnapshotDataSource();
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSource);
        Assert.notNull(workspace, "数据源连接失败！");
        int countSum = 0;
        double dataSizeSum = 0;
        double coverAreaSum = 0;
        try {
            // Because the catalog is left-joined, order lines without a catalog record still add
            // to count and size but bring no shape to the area.
            String sql = String.format("select %s from tbimg_order_img left join tbimg_order on tbimg_order_img.f_orderid = tbimg_order.f_id " +
                    "left join gwmd_tbimg_businesssnapshot_cat on tbimg_order_img.f_dataid = gwmd_tbimg_businesssnapshot_cat.f_dataid " +
                    "where tbimg_order.f_status='2' and tbimg_order_img.f_image_type = %d %s group by %s order by %s", queryFields, imageType.getValue(), condition, groupFld, groupFld);
            List<Map<String, Object>> queryResults = workspace.queryList(sql);
            for (Map<String, Object> item : queryResults) {
                Map<String, Object> statResult = new HashMap<>(0);
                // Type 7 writes its four group values under the keys set by the public method;
                // other types put the single group alias under name.
                if (filterDTO.getStatisticType() == 7) {
                    statResult.put("year",item.get("year"));
                    statResult.put("month",item.get("month"));
                    statResult.put("department",item.get("f_apply_userunit"));
                    statResult.put("satellite",item.get("f_satellite_img"));
                }else {
                    statResult.put("name", item.get(groupFld));
                }
                statResult.put("count", item.get("count"));
                // Order line sizes are divided once by 1024 squared, so 3145728 becomes 3.00,
                // whereas catalog sizes pass through convertByte2GB.
                statResult.put("dataSize", convertKb2GB(item.get("sum")));
                statResult.put("coverArea", convertKM2(item.get("area_sq")));
                statResults.add(statResult);
                countSum += Integer.parseInt(statResult.get("count").toString());
                dataSizeSum += Double.parseDouble(statResult.get("dataSize").toString());
                coverAreaSum += Double.parseDouble(statResult.get("coverArea").toString());
            }
        }finally {
            // queryList returns a complete list, so there is no cursor and only the workspace
            // needs closing.
            workspace.close();
        }
        // Totals set name and year so the label lands in the first column, whether that column is
        // name or year.
        if(statResults.size() > 0){
            //统计合计
            Map<String, Object> statResult = new HashMap<>(0);
            statResult.put("name", "合计");
            statResult.put("year", "合计");
            statResult.put("count", countSum);
            statResult.put("dataSize", NumberUtil.round(dataSizeSum, 2) + "");
            statResult.put("coverArea", NumberUtil.round(coverAreaSum, 2) + "");
            statResults.add(statResult);
        }
        return statResults;
    }

    /**
     * A null sum, such as a group whose sizes are all null, gives "0". Otherwise it divides by
     * 1024 squared at the library's default precision, then by 1024 rounded to two places;
     * 5368709120 gives 5120 and then 5.00.
     */
    private String convertByte2GB(Object dataSizeObj) {
        if(dataSizeObj == null){
            return "0";
        }
        BigDecimal mb = NumberUtil.div(new BigDecimal(dataSizeObj.toString()), BigDecimal.valueOf(1024*1024));
        BigDecimal gb = NumberUtil.div(mb, BigDecimal.valueOf(1024),2);
        return gb + "";
    }

    /**
     * A null input gives "0"; otherwise one division by 1024 squared rounded to two places, so
     * 2097152 gives 2.00.
     */
    private String convertKb2GB(Object dataSizeObj) {
        if(dataSizeObj == null){
            return "0";
        }
        BigDecimal gb = NumberUtil.div(new BigDecimal(dataSizeObj.toString()), BigDecimal.valueOf(1024*1024), 2);
        return gb + "";
    }

    /**
     * A null area gives "0"; otherwise it divides by one million and rounds to two places, so
     * 2500000 gives 2.50.
     */
    private String convertKM2(Object areaObj) {
        if(areaObj == null){
            return "0";
        }
        return NumberUtil.div(new BigDecimal(areaObj.toString()), BigDecimal.valueOf(1000*1000),2) + "";
    }

    /**
     * 将覆盖分析查询结果转换为树形返回值
     * @param groupMap 以pid为key的map
     * @param pid 查询pid
     * @return 卫星组列表数组
     */
    private List<CoverageAnalyseResultDTO> convertCoverageAnalyseResult(Map<String, List<ImgCoverageAnalyse>> groupMap, String pid){
        // Returns the nodes whose group id equals pid, each with its own object id as a
        // one-element list. It recurses whenever some rows use this item's id as their group id;
        // otherwise the child list stays empty.
        List<ImgCoverageAnalyse> list = groupMap.get(pid);
        List<CoverageAnalyseResultDTO> resultList = new ArrayList<>();
        for(ImgCoverageAnalyse item : list){
            CoverageAnalyseResultDTO resultItem = new CoverageAnalyseResultDTO();
            List<String> objectIdArray = new ArrayList<>();
            objectIdArray.add(item.getObjectId().toString());
            resultItem.setObjectIdArray(objectIdArray);
            resultItem.setId(item.getItemId());
            resultItem.setPid(item.getGroupId());
            resultItem.setSatellite(item.getName());
            resultItem.setSensor("");
            resultItem.setCoveragePercent(item.getCoveragePercent());
            resultItem.setCount(item.getDataCount());
            resultItem.setDataSize(item.getDisplayDataSize());
            resultItem.setChildren(new ArrayList<>());
            if(groupMap.containsKey(item.getItemId())){
                resultItem.setChildren(convertCoverageAnalyseResult(groupMap, item.getItemId()));
            }
            resultList.add(resultItem);
        }
        return resultList;
    }

}
