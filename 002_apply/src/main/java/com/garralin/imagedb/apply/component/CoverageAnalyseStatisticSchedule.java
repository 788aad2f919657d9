/*
 * Builds a daily image coverage statistic from the business snapshot store and writes it back as
 * table rows and polygon features. initSchedules computes the delay to the next daily slot and
 * registers executeTask on a scheduled pool. Each run checks the coverage feature class's type and
 * coordinate system, then counts snapshot features per image type, satellite group and satellite
 * into row lists that share one set of mutable accumulators. It replaces the stored totals, runs
 * per-year and per-period coverage analysis that writes features, and then refreshes the vector
 * render index for the coverage feature class.
 */
package com.garralin.imagedb.apply.component;

import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.EnvironmentConfig;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.config.properties.DefaultCoordSchemeProperties;
import com.garralin.adf.dms.config.service.DictionaryService;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictItemDTO;
import com.garralin.adf.dms.datasource.dto.district.DmDistrictDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTileServiceCreateDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DistrictService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.RenderIndexService;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;
import com.garralin.imagedb.apply.constant.CoverageAnalyseTimeEnum;
import com.garralin.imagedb.apply.dao.ImgCoverageAnalyseDao;
import com.garralin.imagedb.apply.dto.coverage.ImgCoverageAnalyseDTO;
import com.garralin.imagedb.apply.entity.ImgCoverageAnalyse;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dto.query.CoverageAnalyseResultDTO;
import com.garralin.imagedb.dataset.service.ImageCoverageAnalyseService;
import com.garralin.imagedb.dataset.service.ImageDatasetService;
import com.garralin.imagedb.dataset.service.ImageQueryService;
import com.garralin.imagedb.dataset.util.ImageDatasetRenderUtil;
import com.garralin.imagedb.dataset.util.ImageDateUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @description: 覆盖率分析定时统计类
 */
@Component
public class CoverageAnalyseStatisticSchedule {

    private static final Logger log = LoggerFactory.getLogger(CoverageAnalyseStatisticSchedule.class);

    @Resource
    private ImageDatasetService imageDatasetService;
    @Resource
    private DictionaryService dictionaryService;
    @Resource
    private ImgCoverageAnalyseDao imgCoverageAnalyseDao;
    @Resource
    private DistrictService districtService;
    @Resource
    private ImageQueryService imageQueryService;
    @Resource
    private ImageCoverageAnalyseService imageCoverageAnalyseService;
    @Resource
    private GeoDatabaseService geoDatabaseService;
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private RenderIndexService renderIndexService;
    /**
     * Supplies the coordinate system id used when the coverage feature class is checked, and when
     * the render style is built without a spatial reference; a null id falls back to the literal
     * in the code.
     */
    @Resource
    private DefaultCoordSchemeProperties defaultCoordSchemeProperties;

    /**
     * Five worker threads are created, but this class submits only the one periodic statistic task
     * to them.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);


    //用于存储任务和开关状态
    private final RunningScheduler task = new RunningScheduler();

    /**
     * Runs once after injection: it computes the first delay from a fixed anchor time and repeats
     * every period. If parsing or scheduling throws, the error is logged and no run is ever
     * scheduled for this instance.
     */
    @PostConstruct
    public void initSchedules() {
        log.info("初始化影像覆盖率定时统计任务");

        // Only the clock time of this anchor matters after it has passed, because every later run
        // falls on an exact multiple of the period counted from it.
        String starTimeStr = "2025-10-01 02:08:00";

        try {
            Date dateNow = new Date();
            Date startDate = ImageDateUtil.parse(starTimeStr);
            //最后的时间单位是秒
            long period = 86400L;
            //获取下次执行时间
            Date nextDate = getNextDate(dateNow, startDate, period);
            log.info(String.format("影像覆盖率定时统计任务下次执行时间：%s", ImageDateUtil.format(nextDate, "yyyy-MM-dd HH:mm:ss")));
            // Seconds from now to the computed slot, used as the initial delay so the first run
            // lands on the anchor's clock time.
            long initialDelay = DateUtil.between(dateNow, nextDate, DateUnit.SECOND);
            // Fixed-rate runs of one task never overlap; a late run pushes the next one back. An
            // exception from executeTask is logged here so that later runs still happen.
            task.future = scheduler.scheduleAtFixedRate(() -> {
                try {
                    executeTask();
                } catch (Exception e) {
                    log.error("影像覆盖率定时统计任务执行失败", e);
                }
            }, initialDelay, period, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.error("影像覆盖率定时统计任务初始化失败", e);
        }
    }

    /**
     * Shuts the pool down when the bean is destroyed; with the default policy of the JDK scheduled
     * pool, the periodic task is not run again after shutdown, though a run already in progress
     * finishes.
     */
    @PreDestroy
    public void stopSchedules() {
        shutdownScheduler();
    }

    /**
     * @param nowDate      当前时间
     * @param startDate    任务开始时间
     * @param every_second 任务周期
     * @return 下次执行时间
     */
    private Date getNextDate(Date nowDate, Date startDate, long every_second) {
        // Hutool's between returns the absolute gap in seconds, so before the anchor this is
        // simply the wait until the anchor itself.
        long interval = DateUtil.between(nowDate, startDate, DateUnit.SECOND);
        if (nowDate.compareTo(startDate) > 0) {
            // After the anchor, the gap is rounded up to the next whole period and the elapsed
            // part is taken off. Example: 3 days and 1 hour past the anchor gives 262800 s;
            // ceil(262800/86400)=4, 4*86400-262800=82800 s, which is 23 hours until the next slot.
            interval = (int) Math.ceil((double) interval / every_second) * every_second - interval;
        }
        // An exact hit on a slot, or now equal to the anchor, gives zero; a whole period is used
        // instead, so the first run never starts at once.
        if (interval == 0L) interval = every_second;
        // The offset is narrowed to int seconds, which is enough for a wait of at most one period
        // after the anchor.
        return DateUtil.offsetSecond(nowDate, (int) interval);
    }

    /**
     * One full run has three stages in order: it aligns the coverage feature class, computes and
     * stores totals and coverage, and then updates the render index. An exception from the dataset
     * alignment escapes to the scheduler wrapper and ends the run. A failure in the statistics
     * stage is logged, and the render update still happens.
     */
    private void executeTask() {
        log.info("影像覆盖率定时统计任务开始执行");

        //获取业务快照数据源
        DataSourceDTO targetDatabase = this.imageDatasetService.getBusinessSnapshotDataSource();

        //检查数据源中tbimg_coverageanalyse数据集的类型和坐标系，不一致则重建
        synchronizeCoverageAnalyseDataset(targetDatabase);

        // 获取原始影像字典
        DmDictValueDTO originalDictValue = dictionaryService.getDictionaryTree("DIC_SensorClassification");
        // 获取基础产品字典
        DmDictValueDTO productDictValue = dictionaryService.getDictionaryTree("DIC_DOMClassification");
        // The run stops only when both dictionaries are missing. With one missing, its group map
        // stays empty and its type gets no group rows, so its satellites end up under the "未知"
        // group.
        if (productDictValue == null && originalDictValue == null) {
            log.error(String.format("字典%s和%s都不存在", "DIC_SensorClassification", "DIC_DOMClassification"));
            return;
        }

        // groupDataList holds the dictionary-derived group rows whose counters addStatSatellite
        // increments; satelliteDataList collects one row per satellite name matched as it goes.
        List<ImgCoverageAnalyse> groupDataList = new ArrayList<>();
        List<ImgCoverageAnalyse> satelliteDataList = new ArrayList<>();
        //原始影像卫星分组
        Map<String, List<String>> originalGroup = new HashMap<>(0);
        // The group map is keyed by satellite code and is used later to find which dictionary
        // groups a snapshot feature counts toward.
        if (originalDictValue != null) {
            originalGroup = this.imageQueryService.getSatelliteGroup(originalDictValue, null, new ArrayList<>());
            //添加原始影像分组项
            groupDataList.addAll(addStatGroup(originalDictValue, ImageDatasetTypeEnum.OriginalImageDataset.getValue(), "-1", ""));
        }
        //基础产品卫星分组
        Map<String, List<String>> productGroup = new HashMap<>(0);
        if (productDictValue != null) {
            productGroup = this.imageQueryService.getSatelliteGroup(productDictValue, null, new ArrayList<>());
            //添加基础产品分组项
            groupDataList.addAll(addStatGroup(productDictValue, ImageDatasetTypeEnum.ProcessedImageDataset.getValue(), "-1", ""));
        }

        // A second connection, separate from the one the alignment step opened and closed; it is
        // closed in the finally below even on failure.
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(targetDatabase);
        if (workspace == null) {
            log.error("数据源连接失败！");
            return;
        }

        IFeatureCursor cursor = null;
        int originalCount = 0;
        long originalDataSize = 0;
        int productCount = 0;
        long productDataSize = 0;
        List<Integer> originalYearList = new ArrayList<>();
        List<Integer> productYearList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        ISpatialReferenceSystem sp = null;
        try {
            // A null filter scans every snapshot feature once. The loop both accumulates totals
            // and collects the distinct production years that drive the later coverage analysis.
            IFeatureClass businessSnapshotFc = workspace.openFeatureClass("GWMD_tbimg_businesssnapshot_CAT");
            //遍历统计不同年份的原始影像和基础产品
            cursor = businessSnapshotFc.searchFeature(null);
            IFeature feature;
            while ((feature = cursor.nextFeature()) != null) {
                Object imageTypeObj = feature.getValue("f_image_type");
                // A missing type is treated as the original image type value; the type is
                // otherwise parsed from its string form, so a non-numeric value throws and ends
                // the statistics stage.
                Integer imageType = imageTypeObj == null ? ImageDatasetTypeEnum.OriginalImageDataset.getValue() : Integer.parseInt(imageTypeObj.toString());
                Object satelliteObj = feature.getValue("f_satellite");
                String satellite = satelliteObj == null ? "" : satelliteObj.toString();
                // The data size is read through its string form into a long and added to both the
                // type total and the group and satellite counters.
                Long dataSize = Long.parseLong(feature.getValue("F_DATASIZE").toString());
                Object productTimeObj = feature.getValue("f_product_time");
                Date productTime = productTimeObj == null ? null : (Date) productTimeObj;

                // Only types 11 and 21 are counted; features of any other type are read but
                // skipped, and contribute neither to totals nor to years.
                switch (imageType) {
                    case 11 -> {
                        if (productTime != null) {
                            calendar.setTime(productTime);
                            // The year is added only when not already present, so the list holds
                            // distinct years in first-seen order; coverageAnalyse sorts it later.
                            if (!originalYearList.contains(calendar.get(Calendar.YEAR))) {
                                originalYearList.add(calendar.get(Calendar.YEAR));
                            }
                        }
                        originalCount += 1;
                        originalDataSize += dataSize;
                        addStatSatellite(groupDataList, satelliteDataList, satellite, dataSize, originalGroup, ImageDatasetTypeEnum.OriginalImageDataset.getValue());
                    }
                    case 21 -> {
                        if (productTime != null) {
                            calendar.setTime(productTime);
                            if (!productYearList.contains(calendar.get(Calendar.YEAR))) {
                                productYearList.add(calendar.get(Calendar.YEAR));
                            }
                        }
                        productCount += 1;
                        productDataSize += dataSize;
                        addStatSatellite(groupDataList, satelliteDataList, satellite, dataSize, productGroup, ImageDatasetTypeEnum.ProcessedImageDataset.getValue());
                    }
                }
            }

            //删除旧的数据
            List<Integer> timeGroups = new ArrayList<>();
            // Rows for the whole-period and total time groups of both image types are removed
            // first, so repeated runs replace the stored values instead of adding to them.
            timeGroups.add(CoverageAnalyseTimeEnum.All.getValue());
            timeGroups.add(CoverageAnalyseTimeEnum.Count.getValue());
            imgCoverageAnalyseDao.deleteByTimeGroups(timeGroups, null, ImageDatasetTypeEnum.OriginalImageDataset.getValue());
            imgCoverageAnalyseDao.deleteByTimeGroups(timeGroups, null, ImageDatasetTypeEnum.ProcessedImageDataset.getValue());

            //保存全量统计的数据
            setDisplayDataSize(groupDataList);
            // Display sizes are recomputed here because group counters grew during the scan after
            // their "0.00KB" placeholder was set.
            this.imgCoverageAnalyseDao.batchInsert(groupDataList);
            // Satellite rows exist only when at least one type-11 or type-21 feature was read.
            if (!satelliteDataList.isEmpty()) {
                setDisplayDataSize(satelliteDataList);
                this.imgCoverageAnalyseDao.batchInsert(satelliteDataList);
            }
            List<ImgCoverageAnalyse> countDataList = new ArrayList<>();
            //添加原始影像总数和总量统计
            countDataList.add(addStatCount("原始影像", originalCount, originalDataSize, ImageDatasetTypeEnum.OriginalImageDataset.getValue()));
            //添加基础产品总数和总量统计
            countDataList.add(addStatCount("基础产品", productCount, productDataSize, ImageDatasetTypeEnum.ProcessedImageDataset.getValue()));
            // Exactly two total rows are written, one per image type, even when a type had zero
            // features.
            setDisplayDataSize(countDataList);
            this.imgCoverageAnalyseDao.batchInsert(countDataList);

            //统计覆盖率并保存数据
            IFeatureClass coverageAnalyseFc = workspace.openFeatureClass("tbimg_coverageanalyse");
            // The spatial reference is kept for the render style step below, which runs after this
            // workspace is closed.
            sp = coverageAnalyseFc.getSpatialReferenceSystem();
            // The year lists are sorted in place inside coverageAnalyse, and each call writes
            // features for its own image type only.
            coverageAnalyse(originalYearList, originalDictValue, coverageAnalyseFc, ImageDatasetTypeEnum.OriginalImageDataset.getValue());
            coverageAnalyse(productYearList, productDictValue, coverageAnalyseFc, ImageDatasetTypeEnum.ProcessedImageDataset.getValue());

            log.info("影像覆盖率定时统计任务结束");
        } catch (Exception e) {
            log.error("影像覆盖率定时统计任务执行失败", e);
        } finally {
            // The cursor is released before the workspace is closed; both run whether the
            // statistics stage succeeded or failed.
            if (cursor != null) {
                cursor.release();
            }
            workspace.close();
        }

        //更新影像覆盖率渲染索引
        try {
            // Runs even after a failed statistics stage, so the render index is refreshed against
            // whatever the feature class currently holds.
            DatasetDTO datasetDTO = geoDatabaseService.getDatasetDetail(targetDatabase, DatasetTypeEnum.FeatureClass, "tbimg_coverageanalyse");
            VTileServiceCreateDTO serviceCreateDTO = new VTileServiceCreateDTO();
            serviceCreateDTO.setServiceName("tbimg_coverageanalyse");
            serviceCreateDTO.setDatasetId(datasetDTO.getId());
            DatasetRenderDTO render = dataSourceManager.getDatasetRender(serviceCreateDTO.getDatasetId());
            // An existing render's service name replaces the default so the index is updated under
            // its current name rather than created under a new one.
            if (render != null) {
                serviceCreateDTO.setServiceName(render.getServiceName());
            }

            // The spatial reference is null when the statistics stage failed before reaching the
            // coverage feature class; the configured or literal id is used then.
            if (sp == null) {
                int srid = defaultCoordSchemeProperties.getSrid() == null ? 4490 : defaultCoordSchemeProperties.getSrid();
                sp = SpatialReferenceSystemFunc.createSpatialReference(srid);
            }
            //配置样式
            JSONObject styleJson = ImageDatasetRenderUtil.createStyleJson(serviceCreateDTO.getServiceName(), FeatureType.Polygon.getValue(), sp);
            serviceCreateDTO.setStyleJson(styleJson.toJSONString());

            //创建或更新索引
            renderIndexService.createVectorRenderIndex(serviceCreateDTO);
        } catch (Exception e) {
            log.error("更新渲染索引失败", e);
        }
    }

    /**
     * Resolves one analysis area, then for each year in ascending order runs seven period
     * analyses. Any exception is logged and stops all remaining periods and years for this image
     * type.
     */
    private void coverageAnalyse(List<Integer> yearList, DmDictValueDTO originalDictValue,
                                 IFeatureClass coverageAnalyseFc, Integer imageType) {
        try {
            IGeometry queryGeometry = null;
            // A configured district item id takes priority; otherwise the default district
            // scheme's default item is used. A non-numeric configured id throws and is logged by
            // the catch below.
            String districtItemIdStr = EnvironmentConfig.getProperty("project.original-coverage-area-district-item-id", "");
            if (StringUtil.isEmptyOrWhiteSpace(districtItemIdStr)) {
                log.error("配置项project.original-coverage-area-district-item-id未配置，将使用默认区域单元");
                List<DmDistrictDTO> districts = this.districtService.list();
                DmDistrictDTO defaultDistrict = ListUtil.find(districts, DmDistrictDTO::getIsDefault);
                if (defaultDistrict == null) {
                    log.error("影像覆盖率定时统计任务:未找到默认区域方案");
                    return;
                }
                DistrictItemDTO districtItem = this.districtService.getDefaultDistrictItem(defaultDistrict.getId());
                if (districtItem == null) {
                    log.error("影像覆盖率定时统计任务:未找到默认区域单元");
                    return;
                }
                queryGeometry = this.districtService.getDistrictItemGeometry(districtItem.getId());
            } else {
                queryGeometry = this.districtService.getDistrictItemGeometry(Long.parseLong(districtItemIdStr));
            }

            // Without an area geometry nothing is analysed and no existing features for this type
            // are deleted.
            if (queryGeometry == null) {
                return;
            }

            //按年份排序
            yearList.sort(Comparator.comparingInt(o -> o));

            //获取检索规则
            QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
            // Geometry is returned for intersection boundaries, and each query is capped at 10000
            // rows.
            queryFilterDTO.setReturnGeometry(true);
            queryFilterDTO.setRows(10000);
            List<String> geometryList = new ArrayList<>();
            // The single WKT in this list is both the spatial filter and, through get(0), the area
            // passed to the analysis service.
            geometryList.add(queryGeometry.toWkt());
            queryFilterDTO.setGeometryList(geometryList);
            queryFilterDTO.setRelation(SpatialRelationType.Intersects);

            ImageDatasetTypeEnum imageTypeEnum = ImageDatasetTypeEnum.getByValue(imageType);
            // One filter object is reused; its condition is overwritten before each call, so every
            // call must finish reading it before the next setCondition. Periods run in the order
            // Q1, Q2, first half, Q3, Q4, second half, full year.
            for (Integer year : yearList) {
                //第一季度
                CoverageAnalyseTimeEnum quarter1 = CoverageAnalyseTimeEnum.Quarter1;
                // The year and image type are numeric format arguments, so only digits are placed
                // into the condition text; each range runs from the first second to the last
                // second of the period.
                queryFilterDTO.setCondition(String.format(
                        "f_product_time between '%d-01-01 00:00:00' and '%d-03-31 23:59:59' and f_image_type = %d",
                        year,
                        year,
                        imageType
                ));
                coverageAnalyseByFilter(year, quarter1, queryFilterDTO, originalDictValue, imageTypeEnum, coverageAnalyseFc);

                //第二季度
                CoverageAnalyseTimeEnum quarter2 = CoverageAnalyseTimeEnum.Quarter2;
                queryFilterDTO.setCondition(String.format(
                        "f_product_time between '%d-04-01 00:00:00' and '%d-06-30 23:59:59' and f_image_type = %d",
                        year,
                        year,
                        imageType
                ));
                coverageAnalyseByFilter(year, quarter2, queryFilterDTO, originalDictValue, imageTypeEnum, coverageAnalyseFc);

                //上半年
                CoverageAnalyseTimeEnum firstHalfYear = CoverageAnalyseTimeEnum.FirstHalfYear;
                queryFilterDTO.setCondition(String.format(
                        "f_product_time between '%d-01-01 00:00:00' and '%d-06-30 23:59:59' and f_image_type = %d",
                        year,
                        year,
                        imageType
                ));
                coverageAnalyseByFilter(year, firstHalfYear, queryFilterDTO, originalDictValue, imageTypeEnum, coverageAnalyseFc);

                //第三季度
                CoverageAnalyseTimeEnum quarter3 = CoverageAnalyseTimeEnum.Quarter3;
                queryFilterDTO.setCondition(String.format(
                        "f_product_time between '%d-07-01 00:00:00' and '%d-09-30 23:59:59' and f_image_type = %d",
                        year,
                        year,
                        imageType
                ));
                coverageAnalyseByFilter(year, quarter3, queryFilterDTO, originalDictValue, imageTypeEnum, coverageAnalyseFc);

                //第四季度
                CoverageAnalyseTimeEnum quarter4 = CoverageAnalyseTimeEnum.Quarter4;
                queryFilterDTO.setCondition(String.format(
                        "f_product_time between '%d-10-01 00:00:00' and '%d-12-31 23:59:59' and f_image_type = %d",
                        year,
                        year,
                        imageType
                ));
                coverageAnalyseByFilter(year, quarter4, queryFilterDTO, originalDictValue, imageTypeEnum, coverageAnalyseFc);

                //下半年
                CoverageAnalyseTimeEnum latterHalfYear = CoverageAnalyseTimeEnum.LatterHalfYear;
                queryFilterDTO.setCondition(String.format(
                        "f_product_time between '%d-07-01 00:00:00' and '%d-12-31 23:59:59' and f_image_type = %d",
                        year,
                        year,
                        imageType
                ));
                coverageAnalyseByFilter(year, latterHalfYear, queryFilterDTO, originalDictValue, imageTypeEnum, coverageAnalyseFc);

                //一年
                CoverageAnalyseTimeEnum yearEnum = CoverageAnalyseTimeEnum.Year;
                queryFilterDTO.setCondition(String.format(
                        "f_product_time between '%d-01-01 00:00:00' and '%d-12-31 23:59:59' and f_image_type = %d",
                        year,
                        year,
                        imageType
                ));
                coverageAnalyseByFilter(year, yearEnum, queryFilterDTO, originalDictValue, imageTypeEnum, coverageAnalyseFc);
            }
        } catch (Exception e) {
            log.error("影像覆盖率定时统计任务执行失败", e);
        }
    }

    /**
     * Analyses one period, flattens the result tree into rows, removes stored rows for this
     * period, year and type, and writes each row as a feature of the coverage feature class.
     */
    private void coverageAnalyseByFilter(Integer year,
                                         CoverageAnalyseTimeEnum timeEnum,
                                         QueryFilterDTO queryFilterDTO,
                                         DmDictValueDTO originalDictValue,
                                         ImageDatasetTypeEnum imageType,
                                         IFeatureClass coverageAnalyseFc) {
        // The area WKT is the first geometry of the filter, so coverageAnalyse must have placed
        // exactly the analysis area there.
        CoverageAnalyseResultDTO analyseResult = this.imageCoverageAnalyseService.coverageAnalyseByFilter(
                originalDictValue,
                imageType,
                queryFilterDTO,
                queryFilterDTO.getGeometryList().get(0)
        );

        //转换为影像覆盖率统计对象
        List<ImgCoverageAnalyseDTO> dataList = convertAnalyseResult(year, timeEnum, analyseResult, null, "-1", imageType.getValue());

        //删除旧的数据
        List<Integer> timeGroups = new ArrayList<>();
        timeGroups.add(timeEnum.getValue());
        // Deletion is scoped to one time group, one year and one image type, leaving other periods
        // and years in place.
        imgCoverageAnalyseDao.deleteByTimeGroups(timeGroups, year, imageType.getValue());

        // One insert cursor serves all rows of this period and is released in the finally even
        // when a row fails.
        IFeatureCursor insertCursor = coverageAnalyseFc.insertFeature();
        try {
            for (ImgCoverageAnalyseDTO data : dataList) {
                // Each feature is created by the feature class itself and only becomes stored when
                // passed to the insert cursor.
                IFeature feature = coverageAnalyseFc.createFeature();
                // Rows without an intersection boundary are inserted with no geometry but keep
                // their attributes.
                if (StringUtil.isNotEmpty(data.getIntersectionBoundary())) {
                    feature.setGeometry(GeometryFunc.createGeometry(data.getIntersectionBoundary()));
                }
                // Field indexes are looked up by name for every row; a name missing from the
                // feature class depends on what findFieldIndex returns for it.
                feature.setValue(coverageAnalyseFc.getFields().findFieldIndex("f_item_id"), data.getItemId());
                feature.setValue(coverageAnalyseFc.getFields().findFieldIndex("f_name"), data.getName());
                feature.setValue(coverageAnalyseFc.getFields().findFieldIndex("f_group_name"), data.getGroupName());
                feature.setValue(coverageAnalyseFc.getFields().findFieldIndex("f_group_id"), data.getGroupId());
                feature.setValue(coverageAnalyseFc.getFields().findFieldIndex("f_data_count"), data.getDataCount());
                feature.setValue(coverageAnalyseFc.getFields().findFieldIndex("f_data_size"), data.getDataSize());
                feature.setValue(coverageAnalyseFc.getFields().findFieldIndex("f_display_data_size"), data.getDisplayDataSize());
                feature.setValue(coverageAnalyseFc.getFields().findFieldIndex("f_coverage_percent"), data.getCoveragePercent());
                feature.setValue(coverageAnalyseFc.getFields().findFieldIndex("f_year"), year);
                feature.setValue(coverageAnalyseFc.getFields().findFieldIndex("f_time_group"), timeEnum.getValue());
                feature.setValue(coverageAnalyseFc.getFields().findFieldIndex("f_image_type"), data.getImageType());
                insertCursor.insertFeature(feature);
            }
        } finally {
            // Releasing in the finally keeps the cursor from staying open after a failed insert;
            // rows inserted before the failure are not undone here.
            if (insertCursor != null) {
                insertCursor.release();
            }
        }
    }

    /**
     * Flattens the analysis tree depth first in pre-order: each node becomes one row, followed by
     * the rows of its children. A child's group id and group name come from its parent, and the
     * root uses "-1" and an empty name.
     */
    private List<ImgCoverageAnalyseDTO> convertAnalyseResult(Integer year, CoverageAnalyseTimeEnum timeEnum, CoverageAnalyseResultDTO currentResult,
                                                             CoverageAnalyseResultDTO parentResult, String parentId, Integer imageType) {
        List<ImgCoverageAnalyseDTO> dataList = new ArrayList<>();
        ImgCoverageAnalyseDTO statData = new ImgCoverageAnalyseDTO();
        // A random UUID with its four dashes removed gives a 32-character id that the node's
        // children receive as their group id.
        String currentId = UUID.randomUUID().toString().replace("-", "");
        statData.setItemId(currentId);
        statData.setName(currentResult.getSatellite());
        // Only a root call passes a null parent, so only the root row gets an empty group name.
        statData.setGroupName(parentResult == null ? "" : parentResult.getSatellite());
        statData.setGroupId(parentId);
        statData.setDataCount(currentResult.getCount());
        // The service returns the size as a string; it is parsed to a long, so a non-numeric value
        // throws and aborts this period's write.
        statData.setDataSize(Long.parseLong(currentResult.getDataSize()));
        List<ImgCoverageAnalyse> list = new ArrayList<>();
        list.add(statData);
        // The DTO is an ImgCoverageAnalyse subtype, so a one-element list reuses the shared byte
        // formatter for this single row.
        setDisplayDataSize(list);
        statData.setCoveragePercent(currentResult.getCoveragePercent());
        statData.setYear(year);
        statData.setTimeGroup(timeEnum.getValue());
        statData.setImageType(imageType);
        statData.setIntersectionBoundary(currentResult.getIntersectionBoundary());

        dataList.add(statData);
        // Leaf nodes, whose children list is null or empty, end the recursion.
        if (currentResult.getChildren() != null && currentResult.getChildren().size() > 0) {
            for (CoverageAnalyseResultDTO child : currentResult.getChildren()) {
                dataList.addAll(convertAnalyseResult(year, timeEnum, child, currentResult, currentId, imageType));
            }
        }
        return dataList;
    }

    /**
     * Turns the dictionary tree into zero-count group rows for one image type. The top call, with
     * group id "-1", creates a row per child and recurses once. Example: children A with A1 and
     * A2, then B, give rows A, A1, A2, B, where A1 and A2 carry A's id and name.
     */
    private List<ImgCoverageAnalyse> addStatGroup(DmDictValueDTO dictValueDTO, Integer imageType,
                                                  String groupId, String groupName) {
        List<ImgCoverageAnalyse> statDataList = new ArrayList<>();
        // Each row's name is the dictionary code, which is what addStatSatellite matches group
        // names against.
        for (DmDictValueDTO child : dictValueDTO.getChildren()) {
            ImgCoverageAnalyse statData = new ImgCoverageAnalyse();
            statData.setItemId(UUID.randomUUID().toString().replace("-", ""));
            statData.setName(child.getCode());
            statData.setGroupName(groupName);
            statData.setGroupId(groupId);
            statData.setDataCount(0);
            statData.setDataSize(0L);
            statData.setDisplayDataSize("0.00KB");
            statData.setCoveragePercent(null);
            statData.setYear(null);
            statData.setTimeGroup(CoverageAnalyseTimeEnum.All.getValue());
            statData.setImageType(imageType);
            statDataList.add(statData);
            // The recursive call passes a real id instead of "-1", so its children are not
            // expanded further; nesting stops at two levels.
            if ("-1".equals(groupId) && child.getChildren() != null && child.getChildren().size() > 0) {
                statDataList.addAll(addStatGroup(child, imageType, statData.getItemId(), statData.getName()));
            }
        }
        return statDataList;
    }

    /**
     * Adds one snapshot feature to at most two dictionary group levels and to its satellite row.
     * The group and satellite lists are mutated in place and accumulate across the whole scan.
     */
    private void addStatSatellite(List<ImgCoverageAnalyse> groupDataList, List<ImgCoverageAnalyse> satelliteDataList,
                                  String satellite, Long dataSize, Map<String, List<String>> groupMap, Integer imageType) {
        ImgCoverageAnalyse group = null;
        List<String> groupNames = null;
        // A satellite code absent from the map leaves groupNames and group null, so no group is
        // incremented and a new satellite row is named after the code under "未知".
        if (groupMap.containsKey(satellite)) {
            groupNames = groupMap.get(satellite);
            //匹配到组，进行组内统计（统计到两级）
            int maxIndex = Math.min(groupNames.size(), 2);
            // Only the first two names are used. Example: names [G, Sub, Sat] give maxIndex 2, so
            // G and Sub are incremented, and a new satellite row is named Sat with Sub as its
            // group.
            for (int i = 0; i < maxIndex; i++) {
                String groupName = groupNames.get(i);
                // The lookup takes the first group row of this image type whose name matches.
                group = ListUtil.find(groupDataList, x -> imageType.equals(x.getImageType()) && x.getName().equals(groupName));
                // A name with no matching row of this image type is skipped, and group stays null
                // for that level.
                if (group != null) {
                    //统计数量
                    group.setDataCount(group.getDataCount() + 1);
                    //统计数据量
                    group.setDataSize(group.getDataSize() + dataSize);
                }
            }
        }

        //统计卫星实体总数
        ImgCoverageAnalyse satelliteData = ListUtil.find(satelliteDataList, x -> imageType.equals(x.getImageType()) && x.getName().equals(satellite));
        // An existing row is found by the raw satellite code and the image type; a new row starts
        // with count 1 and this feature's size, so it is not added twice.
        if (satelliteData == null) {
            //新建卫星实体数据
            satelliteData = new ImgCoverageAnalyse();
            satelliteData.setItemId(UUID.randomUUID().toString().replace("-", ""));
            // When the code is grouped, the row takes the last name in the group list rather than
            // the code itself.
            satelliteData.setName(groupNames == null ? satellite : groupNames.get(groupNames.size() - 1));
            // The parent is whichever group the last loop pass found, which is the second level
            // when two names exist.
            satelliteData.setGroupName(group == null ? "未知" : group.getName());
            satelliteData.setGroupId(group == null ? "" : group.getItemId());
            satelliteData.setDataCount(1);
            satelliteData.setDataSize(dataSize);
            satelliteData.setDisplayDataSize("0.00KB");
            satelliteData.setCoveragePercent(null);
            satelliteData.setYear(null);
            satelliteData.setTimeGroup(CoverageAnalyseTimeEnum.All.getValue());
            satelliteData.setImageType(imageType);
            satelliteDataList.add(satelliteData);
        } else {
            //统计数量
            satelliteData.setDataCount(satelliteData.getDataCount() + 1);
            //统计数据量
            satelliteData.setDataSize(satelliteData.getDataSize() + dataSize);
        }
    }

    /**
     * Builds one total row for an image type under the total time group, with group id "-1". The
     * display size is a placeholder until setDisplayDataSize runs.
     */
    private ImgCoverageAnalyse addStatCount(String name, Integer count, Long dataSize, Integer imageType) {
        ImgCoverageAnalyse statData = new ImgCoverageAnalyse();
        statData.setItemId(UUID.randomUUID().toString().replace("-", ""));
        statData.setName(name);
        statData.setGroupName("");
        statData.setGroupId("-1");
        statData.setDataCount(count);
        statData.setDataSize(dataSize);
        statData.setDisplayDataSize("0.00KB");
        statData.setCoveragePercent(null);
        statData.setYear(null);
        statData.setTimeGroup(CoverageAnalyseTimeEnum.Count.getValue());
        statData.setImageType(imageType);
        return statData;
    }

    /**
     * Turns each byte count into a readable size by dividing by 1024 while the value stays above
     * 1024, keeping two decimals with half-up rounding. Example: 5242880 gives 5120.00, then 5.00,
     * shown as "5.00 MB".
     */
    private void setDisplayDataSize(List<ImgCoverageAnalyse> dataList) {
        for (ImgCoverageAnalyse data : dataList) {
            BigDecimal bigDecimal = new BigDecimal(data.getDataSize() + "");
            String[] unit = {"B", "KB", "MB", "GB", "TB"};
            int index = 0;
            // The test is strictly greater, so exactly 1024 stays "1024 B", and sizes below 1024
            // keep no decimals because no division happens.
            while (bigDecimal.compareTo(new BigDecimal(1024)) > 0) {
                index++;
                bigDecimal = bigDecimal.divide(new BigDecimal(1024), 2, RoundingMode.HALF_UP);
            }
            // The unit index equals the number of divisions, and the output places a space between
            // the number and the unit.
            data.setDisplayDataSize(bigDecimal + " " + unit[index]);
        }
    }

    /**
     * Makes sure the coverage feature class is a polygon class in the configured coordinate
     * system. It is dropped and recreated otherwise, which also discards every stored feature.
     */
    private void synchronizeCoverageAnalyseDataset(DataSourceDTO targetDatabase) {
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(targetDatabase);
        if (workspace == null) {
            log.error("数据源连接失败！");
            return;
        }

        try {
            // The same fallback rule as the render step, so both agree on the coordinate system id
            // when none is configured.
            int srid = defaultCoordSchemeProperties.getSrid() == null ? 4490 : defaultCoordSchemeProperties.getSrid();
            IFeatureClass coverageAnalyseFc = workspace.openFeatureClass("tbimg_coverageanalyse");
            IFields fields = coverageAnalyseFc.getFields();
            String shapeFieldName = coverageAnalyseFc.getShapeFieldName();
            IFields newFields = new Fields();
            // The copied field list keeps every attribute field and swaps the shape field for a
            // polygon shape in the configured system. It is built on every run but used only when
            // a rebuild is needed.
            for (int i = 0; i < fields.getFieldCount(); i++) {
                IField field = fields.getField(i).clone();
                if (field.getFieldType() == FieldType.Shape) {
                    IField shapeField = FieldUtil.buildShapeField(shapeFieldName, shapeFieldName, GeometryType.Polygon, srid);
                    newFields.addField(shapeField);
                } else {
                    newFields.addField(field);
                }
            }
            // A rebuild happens when the class reports an unknown feature type or its spatial
            // reference id differs from the configured one.
            if (coverageAnalyseFc.getFeatureType() == FeatureType.Unknown || coverageAnalyseFc.getSpatialReferenceSystem().getSrid() != srid) {
                //删除旧数据集
                coverageAnalyseFc.delete();
                //创建数据集
                IFeatureClass featureClass = workspace.createFeatureClass("tbimg_coverageanalyse", newFields, FeatureType.Polygon, shapeFieldName, "");
                // A spatial index is built only when creation returned a class; a null result
                // leaves nothing to index.
                if (featureClass != null) {
                    featureClass.createSpatialIndex();
                }
            }
        } finally {
            // The connection is closed even when opening or rebuilding throws; that exception then
            // propagates to executeTask.
            workspace.close();
        }
    }

    // 停止所有任务
    private void shutdownScheduler() {
        // shutdown stops new submissions and, by default, cancels the periodic task without
        // interrupting a run already in progress.
        scheduler.shutdown();
    }

    // 内部类用于状态标识
    static class RunningScheduler {
        /**
         * Holds the handle returned by scheduleAtFixedRate, which can be used to cancel the
         * periodic run.
         */
        public ScheduledFuture<?> future;
        /**
         * A flag field that starts false and is not set anywhere in this class.
         */
        public boolean canceled = false;
    }

}
