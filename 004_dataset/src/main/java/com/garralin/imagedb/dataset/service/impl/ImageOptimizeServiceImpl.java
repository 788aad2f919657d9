/*
 * Selects a subset of stored imagery that covers a requested area. The query area is merged from
 * the request's WKT, reprojected into SRID 4490 when the configured SRID differs, and split into
 * grid cells. Snapshot features matching the same area and conditions are then loaded page by page
 * and turned into Image objects with their interior grid cells. ImageOptimizeUtil picks the final
 * set using a coverage scorer weighted by cloud, the complement of the cloud weight, and overlap.
 * The result returns each chosen image's id with its geometry in the original, unprojected
 * coordinates.
 */
package com.garralin.imagedb.dataset.service.impl;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.EnvironmentConfig;
import com.garralin.adf.dms.config.properties.DefaultCoordSchemeProperties;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;
import com.garralin.imagedb.dataset.dto.optimize.Grid;
import com.garralin.imagedb.dataset.dto.optimize.GridExtractor;
import com.garralin.imagedb.dataset.dto.optimize.GridManager;
import com.garralin.imagedb.dataset.dto.optimize.GridResult;
import com.garralin.imagedb.dataset.dto.optimize.Image;
import com.garralin.imagedb.dataset.dto.optimize.ImageCoverageScorer;
import com.garralin.imagedb.dataset.dto.optimize.ImageOptimizeFilterDTO;
import com.garralin.imagedb.dataset.dto.query.DataIdRangeDTO;
import com.garralin.imagedb.dataset.service.ImageDatasetService;
import com.garralin.imagedb.dataset.service.ImageOptimizeService;
import com.garralin.imagedb.dataset.util.ImageDateUtil;
import com.garralin.imagedb.dataset.util.ImageOptimizeUtil;
import com.garralin.imagedb.dataset.util.ImageQueryFilterUtil;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ImageOptimizeServiceImpl implements ImageOptimizeService {

    private static final Logger log = LoggerFactory.getLogger(ImageOptimizeServiceImpl.class);

    @Resource
    private ImageDatasetService imageDatasetService;

    @Resource
    private DataSourceService dataSourceService;

    @Resource
    private DefaultCoordSchemeProperties defaultCoordSchemeProperties;

    @Override
    public List<DataIdRangeDTO> imageOptimize(ImageOptimizeFilterDTO filterDTO) {

        log.info("开始优选逻辑...");

        // 经纬度原点
        double originX = 116.0;
        double originY = 39.0;
        // 经纬度单元格大小
        double cellSize = Double.parseDouble(EnvironmentConfig.getProperty("project.optimize.grid-cell-size", "0.01"));
        // Every geometry read through this factory carries SRID 4490, so grid cells, the query
        // area and image geometries all share one coordinate system.
        GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(), 4490);
        GridManager gridManager = new GridManager(originX, originY, cellSize, geometryFactory);
        GridExtractor gridExtractor = new GridExtractor(gridManager, geometryFactory);

        log.info("开始合并查询区域...");

        IGeometry queryGeometry = null;
        // The single geometry is taken first, and each list entry is then unioned into it in list
        // order.
        if (StringUtil.isNotEmpty(filterDTO.getGeometry())) {
            queryGeometry = GeometryFunc.createGeometry(filterDTO.getGeometry());
        }
        if (filterDTO.getGeometryList() != null && filterDTO.getGeometryList().size() > 0) {
            for (String wkt : filterDTO.getGeometryList()) {
                IGeometry geometry = GeometryFunc.createGeometry(wkt);
                if (queryGeometry == null) {
                    queryGeometry = geometry;
                } else {
                    queryGeometry = queryGeometry.union(geometry);
                }
            }
        }
        // An empty string together with a null or empty list leaves nothing to query, so the
        // request is rejected.
        if (queryGeometry == null) {
            throw new RuntimeException("请设置查询范围！");
        }

        log.info("开始转换查询区域坐标...");

        // 统计时间
        LocalDateTime start0 = LocalDateTime.now();
        /**
         * 基础处理：查询区域数据转换与网格化
         */
        WKTReader reader = new WKTReader(geometryFactory);
        // 查询区域数据
        Geometry queryArea = null;
        // A missing configured SRID counts as 4490. Any other SRID is reprojected into 4490 so
        // the query area and image geometries match the grid's geometry factory.
        int srid = defaultCoordSchemeProperties.getSrid() == null ? 4490 : defaultCoordSchemeProperties.getSrid();
        try {
            if (srid != 4490) {
                ISpatialReferenceSystem srs = SpatialReferenceSystemFunc.createSpatialReference(srid);
                ISpatialReferenceSystem tars = SpatialReferenceSystemFunc.createSpatialReference(4490);
                // Reprojection returns a copy, so the unioned source geometry is left unchanged.
                queryGeometry = queryGeometry.projectToCopy(srs, tars);
            }
            // Writing to WKT and reading it back converts the library geometry into a JTS Geometry
            // built by the 4490 factory, which GridExtractor requires.
            queryArea = reader.read(queryGeometry.toWkt());
        } catch (ParseException e) {
            log.error("WKT解析错误！", e);
            throw new RuntimeException("WKT解析错误！");
        }
        LocalDateTime end0 = LocalDateTime.now();
        log.info("转换查询区域坐标耗时：" + Duration.between(start0, end0).toMillis() + "毫秒");
        log.info("开始网格化查询区域...");
        LocalDateTime start1 = LocalDateTime.now();
        GridResult gridResult = gridExtractor.getGridResult(queryArea);
        // 查询区域网格
        Set<Grid> queryGrids = new HashSet<>();
        queryGrids.addAll(gridResult.getBoundary());
        queryGrids.addAll(gridResult.getInterior());
        LocalDateTime end1 = LocalDateTime.now();
        log.info("查询区域数据转换并网格化耗时：" + Duration.between(start1, end1).toMillis() + "毫秒");
        log.info("查询区域边界网格数：" + gridResult.getBoundary().size());
        log.info("查询区域内部网格数：" + gridResult.getInterior().size());

        /**
         * 待优选影像数据加载与处理
         */
        LocalDateTime start2 = LocalDateTime.now();
        // 影像快照数据查询条件
        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        queryFilterDTO.setReturnCount(false);
        queryFilterDTO.setReturnGeometry(true);
        queryFilterDTO.setRows(10000);
        // The data source receives the raw request WKT, not the reprojected union, so it filters
        // in the configured SRID.
        List<String> geometryList = new LinkedList<>();
        if (StringUtil.isNotEmpty(filterDTO.getGeometry())) {
            geometryList.add(filterDTO.getGeometry());
        }
        if (filterDTO.getGeometryList() != null && filterDTO.getGeometryList().size() > 0) {
            geometryList.addAll(filterDTO.getGeometryList());
        }
        queryFilterDTO.setGeometryList(geometryList);
        // Intersects is used when the request gives no spatial relation.
        queryFilterDTO.setRelation(filterDTO.getRelation() == null ? SpatialRelationType.Intersects : filterDTO.getRelation());
        queryFilterDTO.setCondition(ImageQueryFilterUtil.getImageQueryCondition(filterDTO));

        // 待优选的影像数据
        List<Image> images = new ArrayList<>();
        Map<String, Geometry> sourceGeometries = new HashMap<>();
        // 时间戳解析器
        DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        long count = 10000;
        int pageIndex = 0;
        // Only a full page of 10000 rows triggers another query. For 20000 matches, pages 0 and 1
        // are full, page 2 comes back empty and the loop breaks; for 15000, page 1 returns 5000
        // and the loop ends.
        while (count == 10000) {
            queryFilterDTO.setPageIndex(pageIndex);
            // 数据查询结果
            DataQueryResult dataQueryResult = dataSourceService.queryData(imageDatasetService.getBusinessSnapshotDatasetId(), queryFilterDTO);
            if (dataQueryResult.getData() != null && dataQueryResult.getData().size() > 0) {
                count = dataQueryResult.getData().size();
            } else {
                count = 0;
                break;
            }
            pageIndex++;

            for (FeatureResult item : dataQueryResult.getData()) {
                // Features without geometry cannot be gridded, so they are skipped.
                if (item.getGeometry() == null) continue;

                // 云覆盖度
                double cloud;
                Object cloudObject = item.getAttributes().get("f_cloud");
                // A missing cloud value scores as 0; a present value must be a Double or the cast
                // throws.
                if (cloudObject == null) cloud = 0;
                else cloud = (Double) cloudObject;

                // 生产时间
                Object timeObject = item.getAttributes().get("f_product_time");
                // Features without a product time are dropped, because the scorer needs a time for
                // every image.
                if (timeObject == null) continue;
                Date productTime = (Date) timeObject;
                // Formatting the Date and parsing it back gives a LocalDateTime truncated to whole
                // seconds.
                LocalDateTime time = LocalDateTime.parse(ImageDateUtil.format(productTime, "yyyy-MM-dd HH:mm:ss"), timeFormatter);

                // 影像id
                String dataId = item.getAttributes().get("F_DATAID").toString();
                // 影像空间数据（wkt）
                Geometry geometry = null;
                try {
                    Geometry sourceGeometry = reader.read(item.getGeometry());
                    // The unprojected geometry is kept per data id so the result can return it
                    // later; a repeated id overwrites the earlier entry.
                    sourceGeometries.put(dataId, sourceGeometry);
                    geometry = sourceGeometry;
                    if (srid != 4490) {
                        ISpatialReferenceSystem srs = SpatialReferenceSystemFunc.createSpatialReference(srid);
                        ISpatialReferenceSystem tars = SpatialReferenceSystemFunc.createSpatialReference(4490);
                        // The projected copy is used only for gridding and scoring.
                        geometry = reader.read(GeometryFunc.createGeometry(item.getGeometry()).projectToCopy(srs, tars).toWkt());
                    }
                } catch (ParseException e) {
                    throw new RuntimeException("Failed to parse geometry: " + item.getGeometry(), e);
                }
                // 获取内部网格
                Set<Grid> grids = gridExtractor.getInteriorGrid(geometry);
                // 组装影像数据
                Image image = Image.create(dataId, cloud, time, grids, geometry);
                images.add(image);
            }
        }
        LocalDateTime end2 = LocalDateTime.now();
        log.info("待优选影像数据加载并网格化耗时：" + Duration.between(start2, end2).toMillis() + "毫秒");
        log.info("待优选影像数量：" + images.size());

        /**
         * 数据优选过程
         */
        LocalDateTime start3 = LocalDateTime.now();
        // 重叠度权重
        double overlapWeight = Double.parseDouble(EnvironmentConfig.getProperty("project.optimize.overlap-weight", "9"));
        // 执行优选：根据给定的查询区域、网格、候选影像集进行优选，返回覆盖查询区域的候选影像子集。
        Set<Image> optimize = ImageOptimizeUtil.optimize(queryArea, queryGrids, new HashSet<>(images), new ImageCoverageScorer(LocalDateTime.now(), filterDTO.getCloudWeight().doubleValue(), 1 - filterDTO.getCloudWeight().doubleValue(), overlapWeight));
        LocalDateTime end3 = LocalDateTime.now();
        log.info("数据优选过程总耗时：" + Duration.between(start3, end3).toMillis() + "毫秒");
        log.info("优选后影像数量：" + optimize.size());
        List<DataIdRangeDTO> result = new ArrayList<>();
        for (Image image : optimize) {
            DataIdRangeDTO item = new DataIdRangeDTO();
            item.setDataId(image.getId());
            // Every selected image was added to sourceGeometries while loading, so this lookup
            // finds the pre-projection geometry.
            item.setGeometry(sourceGeometries.get(image.getId()).toText());
            result.add(item);
        }
        return result;
    }
}
