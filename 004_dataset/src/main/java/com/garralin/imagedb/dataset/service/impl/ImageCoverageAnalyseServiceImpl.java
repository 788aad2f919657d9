/*
 * Builds image coverage statistics for a query area from the business snapshot dataset and exports
 * them as a zipped geodatabase or an Excel sheet. coverageAnalyse and coverageAnalyseByDataIds
 * turn their input into a QueryFilterDTO and call coverageAnalyseByFilter. That method pages
 * through matching footprints, groups them by satellite and sensor, and folds the groups into a
 * dictionary-shaped tree through getAnalyseResultChildren, mergeAnalyseResult and
 * completeCoverageAnalyseResult. While the tree is built, data sizes are plain byte counts held as
 * strings; only setCoverageAnalyseResultDataSize, run last, rewrites them with units.
 * coverageAnalyseByHotDistrict analyses each selected district and their union, then attaches
 * per-district area and percentage to every node as extend results.
 */
package com.garralin.imagedb.dataset.service.impl;

import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ExcelUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.util.ZipAndRarUtil;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.config.entity.DmDictValue;
import com.garralin.adf.dms.config.properties.DefaultCoordSchemeProperties;
import com.garralin.adf.dms.config.service.DictionaryService;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.DistrictHotService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemType;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dto.coverage.CoverageAnalyseExtendResultDTO;
import com.garralin.imagedb.dataset.dto.coverage.ImageCoverageAnalyseFilterDTO;
import com.garralin.imagedb.dataset.dto.query.CoverageAnalyseFilterDTO;
import com.garralin.imagedb.dataset.dto.query.CoverageAnalyseResultDTO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryFilterDTO;
import com.garralin.imagedb.dataset.service.ImageCoverageAnalyseService;
import com.garralin.imagedb.dataset.service.ImageDatasetService;
import com.garralin.imagedb.dataset.util.ImageQueryFilterUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.gdal.ogr.Geometry;
import org.gdal.osr.CoordinateTransformation;
import org.gdal.osr.SpatialReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Holds no per-request state in fields: every intermediate value lives in locals and in the result
 * DTOs, which several private methods change in place.
 */
@Service
public class ImageCoverageAnalyseServiceImpl implements ImageCoverageAnalyseService {
    private static final Logger log = LoggerFactory.getLogger(ImageCoverageAnalyseServiceImpl.class);

    @Resource
    private ImageDatasetService imageDatasetService;
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private DataSourceService dataSourceService;
    @Resource
    private DictionaryService dictionaryService;
    @Resource
    private DistrictHotService districtHotService;
    @Resource
    private GeoDatabaseService geoDatabaseService;
    @Resource
    private DefaultCoordSchemeProperties defaultCoordSchemeProperties;

    /**
     * Dictionary codes whose trees give the hierarchy of the result: the first is used for
     * original image datasets, the second for processed ones.
     */
    private final String DIC_SensorClassification = "DIC_SensorClassification";
    private final String DIC_ImageClassification = "DIC_DOMClassification";

    /**
     * Validates the filter, picks the dictionary for the image type, builds a spatial and
     * attribute query and returns the result tree with formatted sizes.
     */
    @Override
    public CoverageAnalyseResultDTO coverageAnalyse(ImageQueryFilterDTO filterDTO) {
        // A null or zero type falls back to original imagery, so the branch below always sees a
        // value; the caller's DTO is changed as well.
        if (filterDTO.getImageType() == null || filterDTO.getImageType()==0) {
            filterDTO.setImageType(ImageDatasetTypeEnum.OriginalImageDataset.getValue());
        }
        // At least one shape is needed: a non-blank single WKT or a non-empty list. When both are
        // given they are combined.
        if (StringUtil.isEmptyOrWhiteSpace(filterDTO.getGeometry()) && (filterDTO.getGeometryList() == null || filterDTO.getGeometryList().size() == 0)) {
            throw new RuntimeException("请指定查询范围！");
        }
        DmDictValueDTO dictTree = null;
        // Only the two supported types pick a dictionary; any other value stops the analysis here,
        // before any query runs.
        if (filterDTO.getImageType() == ImageDatasetTypeEnum.OriginalImageDataset.getValue()) {
            dictTree = dictionaryService.getDictionaryTree(DIC_SensorClassification);
            Assert.notNull(dictTree, "字典" + DIC_SensorClassification + "不存在！");
        } else if (filterDTO.getImageType() == ImageDatasetTypeEnum.ProcessedImageDataset.getValue()) {
            dictTree = dictionaryService.getDictionaryTree(DIC_ImageClassification);
            Assert.notNull(dictTree, "字典" + DIC_ImageClassification + "不存在！");
        } else {
            throw new RuntimeException("不支持的影像类型！");
        }
        ImageDatasetTypeEnum imageType=ImageDatasetTypeEnum.getByValue(filterDTO.getImageType());
        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        queryFilterDTO.setReturnCount(true);
        // Geometry is returned with each row because footprints drive all of the area math.
        queryFilterDTO.setReturnGeometry(true);
        // The page size must stay equal to the 10000 that coverageAnalyseByFilter compares
        // against, since a page shorter than that ends its paging loop.
        queryFilterDTO.setRows(10000);

        // geometryList keeps every WKT separately for the database query, while queryGeometry is
        // their union and is used for the area math. Example: geometry A with list [B, C] sends
        // [A, B, C] to the query and analyses A∪B∪C.
        List<String> geometryList = new LinkedList<>();
        IGeometry queryGeometry = null;
        if (StringUtil.isNotEmpty(filterDTO.getGeometry())) {
            geometryList.add(filterDTO.getGeometry());
            queryGeometry = GeometryFunc.createGeometry(filterDTO.getGeometry());
        }
        if (filterDTO.getGeometryList() != null && filterDTO.getGeometryList().size() > 0) {
            geometryList.addAll(filterDTO.getGeometryList());
            for (String wkt : filterDTO.getGeometryList()) {
                IGeometry geometry = GeometryFunc.createGeometry(wkt);
                if (queryGeometry == null) {
                    queryGeometry = geometry;
                } else {
                    queryGeometry = queryGeometry.union(geometry);
                }
            }
        }
        queryFilterDTO.setGeometryList(geometryList);
        // Without an explicit relation, footprints that merely touch or overlap the area are
        // selected.
        queryFilterDTO.setRelation(filterDTO.getRelation() == null ? SpatialRelationType.Intersects : filterDTO.getRelation());

        queryFilterDTO.setCondition(ImageQueryFilterUtil.getImageQueryCondition(filterDTO));

        // The union is passed as WKT and parsed again inside. Sizes are formatted only after the
        // whole tree has been summed, because the aggregation parses them as whole numbers.
        CoverageAnalyseResultDTO analyseResult=coverageAnalyseByFilter(dictTree, imageType, queryFilterDTO, queryGeometry.toWkt());
        setCoverageAnalyseResultDataSize(analyseResult);
        return analyseResult;
    }

    /**
     * Shared worker: the filter must already hold the page size, geometry and condition. A null
     * dictTree and imageType are resolved from the first feature whose image type is one of the
     * two supported ones.
     */
    @Override
    public CoverageAnalyseResultDTO coverageAnalyseByFilter(DmDictValueDTO dictTree, ImageDatasetTypeEnum imageType, QueryFilterDTO queryFilterDTO, String queryGeometryString) {
        // Paging repeats while a page comes back full. Example: 23000 matches give pages of 10000,
        // 10000 and 3000, and the short third page ends the loop. Exactly 20000 matches need a
        // third, empty query, which sets count to 0.
        int pageIndex = 0;
        long count = 10000;
        List<CoverageAnalyseResultDTO> resultItems = new ArrayList<>();
        IGeometry queryGeometry= GeometryFunc.createGeometry(queryGeometryString);
        while (count == 10000) {
            // queryFilterDTO is mutated on each page, so the caller's object ends with the last
            // page index.
            queryFilterDTO.setPageIndex(pageIndex);
            // Every page comes from the business snapshot dataset, whatever the image type.
            DataQueryResult dataQueryResult = dataSourceService.queryData(imageDatasetService.getBusinessSnapshotDatasetId(), queryFilterDTO);
            if (dataQueryResult.getData() == null || dataQueryResult.getData().size() <= 0) {
                count = 0;
            } else {
                count = dataQueryResult.getData().size();
                pageIndex++;
                for (FeatureResult item : dataQueryResult.getData()) {
                    // Reached only when the caller gave no dictionary. Once one is found this
                    // block is skipped for the rest of the call, so the first matching feature
                    // fixes both the dictionary and imageType. Features of other types leave
                    // dictTree null, so the next feature is tried.
                    if (dictTree == null) {
                        Integer imageTypeInt=Integer.parseInt(item.getAttributes().get("f_image_type").toString());
                        imageType=ImageDatasetTypeEnum.getByValue(imageTypeInt);
                        if (imageType == ImageDatasetTypeEnum.OriginalImageDataset) {
                            dictTree = dictionaryService.getDictionaryTree(DIC_SensorClassification);
                            Assert.notNull(dictTree, "字典" + DIC_SensorClassification + "不存在！");
                        } else if (imageType == ImageDatasetTypeEnum.ProcessedImageDataset) {
                            dictTree = dictionaryService.getDictionaryTree(DIC_ImageClassification);
                            Assert.notNull(dictTree, "字典" + DIC_ImageClassification + "不存在！");
                        }
                    }
                    // F_DATASIZE and f_satellite must be present and non-null, and F_DATASIZE must
                    // parse as a whole number. A missing f_sensor becomes an empty string, so the
                    // group key comparison below never meets null.
                    long dataSize = Long.parseLong(item.getAttributes().get("F_DATASIZE").toString());
                    String satellite = item.getAttributes().get("f_satellite").toString(),
                            sensor = (item.getAttributes().get("f_sensor") == null ? "" : item.getAttributes().get("f_sensor").toString());

                    // For processed imagery the satellite attribute packs names joined by
                    // underscores, and the last two parts become satellite and sensor. Example:
                    // "A_B_C" gives satellite "B" and sensor "C". A value with no underscore is
                    // kept, and the f_sensor value stays.
                    if (imageType == ImageDatasetTypeEnum.ProcessedImageDataset) {
                        String[] satList = satellite.split("_");
                        if (satList.length > 1) {
                            satellite = satList[satList.length - 2];
                            sensor = satList[satList.length - 1];
                        }
                    }
                    // Groups are keyed by exact, case-sensitive satellite and sensor text, found
                    // by a linear search over the groups built so far.
                    CoverageAnalyseResultDTO resultItem = null;
                    if (resultItems.size() > 0) {
                        String sat = satellite, sen = sensor;
                        resultItem = ListUtil.find(resultItems, f -> f.getSatellite().equals(sat) && f.getSensor().equals(sen));
                    }
                    if (resultItem == null) {
                        resultItem = new CoverageAnalyseResultDTO();
                        // Group ids are random, so they differ between calls; dictionary-based
                        // nodes above them use dictionary ids instead.
                        resultItem.setId(UUID.randomUUID().toString().replace("-", ""));
                        resultItem.setSatellite(satellite);
                        resultItem.setSensor(sensor);
                        resultItem.setCount(1);
                        resultItem.setObjectIdArray(new ArrayList<>());
                        resultItem.setExtendResults(new ArrayList<>());
                        resultItem.setDataFromArray(new ArrayList<>());
                        resultItem.getObjectIdArray().add(item.getObjectId().toString());
                        // Data source names are collected once each per group; features without
                        // the attribute add none.
                        if (item.getAttributes().get("数据来源") != null) {
                            String dataFrom = item.getAttributes().get("数据来源").toString();
                            if (!resultItem.getDataFromArray().contains(dataFrom)) {
                                resultItem.getDataFromArray().add(dataFrom);
                            }
                        }
                        resultItem.setDataSize(dataSize + "");
                        // The summed area counts each footprint's overlap with the query area
                        // separately, so overlapping scenes are counted twice; the deduplicated
                        // area is computed later from the union. The boundary starts as the
                        // unclipped footprint and is clipped later by
                        // completeCoverageAnalyseResult.
                        resultItem.setIntersectionAreaSum(convertGeometryArea2Km2(GeometryFunc.createGeometry(item.getGeometry()).intersection(queryGeometry)));
                        resultItem.setIntersectionBoundary(item.getGeometry());
                        resultItem.setUnionGeometry(item.getGeometry());
                        resultItems.add(resultItem);
                    } else {
                        resultItem.setCount(resultItem.getCount() + 1);
                        resultItem.getObjectIdArray().add(item.getObjectId().toString());
                        if (item.getAttributes().get("数据来源") != null) {
                            String dataFrom = item.getAttributes().get("数据来源").toString();
                            if (!resultItem.getDataFromArray().contains(dataFrom)) {
                                resultItem.getDataFromArray().add(dataFrom);
                            }
                        }
                        // Sizes are kept as decimal strings of bytes, so each addition parses the
                        // running total back to a long.
                        dataSize = dataSize + Long.parseLong(resultItem.getDataSize());
                        resultItem.setDataSize(dataSize + "");
                        double intersectionAreaSum = resultItem.getIntersectionAreaSum() + convertGeometryArea2Km2(GeometryFunc.createGeometry(item.getGeometry()).intersection(queryGeometry));
                        resultItem.setIntersectionAreaSum(intersectionAreaSum);
                        // Both boundary fields become the union of all footprints in the group so
                        // far; the stored WKT is parsed again for every added feature.
                        IGeometry unionGeometry = GeometryFunc.createGeometry(resultItem.getIntersectionBoundary()).union(GeometryFunc.createGeometry(item.getGeometry()));
                        resultItem.setIntersectionBoundary(unionGeometry.toWkt());
                        resultItem.setUnionGeometry(unionGeometry.toWkt());
                    }
                }
            }
        }
        // The root id comes from the dictionary when one was found, otherwise it is a random
        // value.
        String rootId = dictTree == null ? UUID.randomUUID().toString() : (dictTree.getId() + "");

        CoverageAnalyseResultDTO rootResult = new CoverageAnalyseResultDTO();
        rootResult.setId(rootId);
        rootResult.setObjectIdArray(new ArrayList<>());
        rootResult.setExtendResults(new ArrayList<>());
        rootResult.setDataFromArray(new ArrayList<>());
        // Render settings for the snapshot and its companion dataset are attached only to the
        // root.
        rootResult.setSnapshotRender(dataSourceManager.getDatasetRender(imageDatasetService.getBusinessSnapshotDatasetId()));
        rootResult.setRangeRender(dataSourceManager.getDatasetRender(imageDatasetService.getBusinessSnapshotCatDatasetId()));
        rootResult.setPid(null);
        rootResult.setSatellite("总体覆盖");
        rootResult.setSensor("");
        rootResult.setCoveragePercent(0.0);
        rootResult.setCount(0);
        rootResult.setDataSize("0");
        rootResult.setIntersectionAreaSum(0.0);
        rootResult.setIntersectionArea(0.0);
        // With no matches, or no dictionary resolved, the root is returned with zero totals, no
        // children and none of the coverage fields that completeCoverageAnalyseResult would set.
        if (resultItems.size() == 0 || dictTree == null) {
            rootResult.setChildren(new ArrayList<>());
            return rootResult;
        }
        // The whole query area in km² is the denominator for every node's percentage in the tree.
        double area = convertGeometryArea2Km2(queryGeometry);
        // Groups that no dictionary entry matches end up in no child, so they are left out of the
        // root totals below.
        rootResult.setChildren(getAnalyseResultChildren(dictTree, resultItems, queryGeometry, area));
        IGeometry unionGeometry = null;
        long dataSize = 0;
        int childrenCount = 0;
        double intersectionAreaSum = 0.0;
        // Root totals are summed from top-level children only. Their boundaries were already
        // clipped to the query area, so the union below covers only the covered part.
        for (CoverageAnalyseResultDTO child : rootResult.getChildren()) {
            IGeometry geometry = GeometryFunc.createGeometry(child.getIntersectionBoundary());
            if (unionGeometry == null) {
                unionGeometry = geometry.clone();
            } else {
                unionGeometry = unionGeometry.union(geometry);
            }
            childrenCount += child.getCount();
            intersectionAreaSum += child.getIntersectionAreaSum();
            dataSize += Long.parseLong(child.getDataSize());
            child.setDataSize(child.getDataSize());
            rootResult.getObjectIdArray().addAll(child.getObjectIdArray());
            for (String dataFrom : child.getDataFromArray()) {
                if (!rootResult.getDataFromArray().contains(dataFrom)) {
                    rootResult.getDataFromArray().add(dataFrom);
                }
            }
        }
        rootResult.setCount(childrenCount);
        rootResult.setIntersectionAreaSum(intersectionAreaSum);
        rootResult.setDataSize(dataSize + "");
        // If the children list is empty, unionGeometry stays null and the coverage fields keep
        // their zero values.
        completeCoverageAnalyseResult(rootResult, unionGeometry, queryGeometry, area);
        return rootResult;
    }

    /**
     * Analyses an explicit set of data ids against the given area. No dictionary or type is known
     * yet, so both are resolved from the first returned feature.
     */
    @Override
    public CoverageAnalyseResultDTO coverageAnalyseByDataIds(CoverageAnalyseFilterDTO filterDTO) {
        if (StringUtil.isEmptyOrWhiteSpace(filterDTO.getGeometry())) {
            throw new RuntimeException("请指定查询范围！");
        }
        if (filterDTO.getDataIdArray() == null || filterDTO.getDataIdArray().size() == 0) {
            throw new RuntimeException("请选择待分析的结果！");
        }

        // Builds one equality per id, joined with or, with single quotes doubled. Example: ids a
        // and b'c give F_DATAID = 'a' or F_DATAID = 'b''c'.
        List<String> filters = ListUtil.convertAll(filterDTO.getDataIdArray(), f -> String.format("%s = '%s'", "F_DATAID", String.valueOf(f).replace("'", "''")));
        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        queryFilterDTO.setReturnCount(true);
        queryFilterDTO.setReturnGeometry(true);
        queryFilterDTO.setRows(10000);
        // No geometry list or relation is set, so features are selected by id alone; the area only
        // drives the intersection and percentage math.
        queryFilterDTO.setCondition(String.join(" or ", filters));

        CoverageAnalyseResultDTO analyseResult=coverageAnalyseByFilter(null, null, queryFilterDTO, filterDTO.getGeometry());
        setCoverageAnalyseResultDataSize(analyseResult);
        return analyseResult;
    }

    /**
     * Writes one polygon feature with the node's statistics into a new local geodatabase, zips it
     * and passes the zip to DownloadUtil.
     */
    @Override
    public void exportCoverageRange(CoverageAnalyseResultDTO resultDTO) {
        // At least one of the three boundaries is needed. addExtendResults clears the first two on
        // every node it visits, so for such nodes only the union geometry can be exported.
        if (StringUtil.isEmptyOrWhiteSpace(resultDTO.getIntersectionBoundary()) && StringUtil.isEmptyOrWhiteSpace(resultDTO.getUnIntersectionBoundary())
                && StringUtil.isEmptyOrWhiteSpace(resultDTO.getUnionGeometry())) {
            throw new RuntimeException("请指定导出的范围边界！");
        }
        // A random folder per export keeps separate exports from writing into the same files.
        String id = UUID.randomUUID().toString();
        Path localPath = OutputPathConfig.getOutputPath().resolve(id);
        if (!localPath.toFile().exists()) {
            localPath.toFile().mkdirs();
        }
        IFeatureWorkspace targetWorkspace = null;
        IFeatureCursor insertCursor = null;
        String shpName = "unknown";
        // The first non-empty boundary in the order covered, uncovered, union names the file. The
        // geometry below is picked in the same order, so the name and the shape match.
        if (StringUtil.isNotEmpty(resultDTO.getIntersectionBoundary())) {
            shpName = "coveredarea";
        } else if (StringUtil.isNotEmpty(resultDTO.getUnIntersectionBoundary())) {
            shpName = "uncoveredarea";
        } else if (StringUtil.isNotEmpty(resultDTO.getUnionGeometry())) {
            shpName = "unionarea";
        }
        String targetFile = localPath.resolve(shpName).toString();
        try {
            targetWorkspace = WorkspaceUtil.createLocalFileGeodatabase(targetFile);
            IFields fields = new Fields();
            fields.addField(FieldUtil.buildObjectIdField("objectid", "ObjectID"));
            // The shape field uses the configured SRID, falling back to 4490 just as
            // convertGeometryArea2Km2 does, so the written geometry is taken to be in that system.
            fields.addField(FieldUtil.buildShapeField("shape", "ObjectID", GeometryType.Polygon, defaultCoordSchemeProperties.getSrid() == null ? 4490 : defaultCoordSchemeProperties.getSrid()));
            // SATE holds the satellite label, PERCENT the coverage percent, AREA the query area,
            // INRER the deduplicated intersection area, COUNT the scene count and FROM the data
            // sources joined by commas.
            fields.addField(new Field("SATE", "SATE", FieldType.String, 300));
            fields.addField(new Field("PERCENT", "PERCENT", FieldType.Float));
            fields.addField(new Field("AREA", "AREA", FieldType.Double));
            fields.addField(new Field("INRER", "INRER", FieldType.Double));
            fields.addField(new Field("COUNT", "COUNT", FieldType.Double));
            fields.addField(new Field("FROM", "FROM", FieldType.String, 3000));

            // A null feature class becomes an exception, which the catch below logs and wraps
            // again.
            IFeatureClass featureClass = targetWorkspace.createFeatureClass(shpName, fields, FeatureType.Polygon, "shape", "");
            if (featureClass==null) {
                throw new RuntimeException("要素类创建失败！");
            }
            featureClass.createSpatialIndex();
            insertCursor = featureClass.insertFeature();
            IFeature feature = featureClass.createFeature();
            feature.setValue("SATE", resultDTO.getSatellite());
            feature.setValue("PERCENT", resultDTO.getCoveragePercent());
            feature.setValue("AREA", resultDTO.getRegionArea());
            feature.setValue("INRER", resultDTO.getIntersectionArea());
            feature.setValue("COUNT", resultDTO.getCount());
            // getDataFromArray must not be null here; nodes built by this class always get a list.
            feature.setValue("FROM", String.join(",", resultDTO.getDataFromArray()));
            IGeometry geometry = null;
            if (StringUtil.isNotEmpty(resultDTO.getIntersectionBoundary())) {
                geometry = GeometryFunc.createGeometry(resultDTO.getIntersectionBoundary());
            } else if (StringUtil.isNotEmpty(resultDTO.getUnIntersectionBoundary())) {
                geometry = GeometryFunc.createGeometry(resultDTO.getUnIntersectionBoundary());
            } else if (StringUtil.isNotEmpty(resultDTO.getUnionGeometry())) {
                geometry = GeometryFunc.createGeometry(resultDTO.getUnionGeometry());
            }
            feature.setGeometry(geometry);
            insertCursor.insertFeature(feature);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        } finally {
            // The cursor is released before the workspace closes, and both happen before zipping,
            // so the archive reads finished files.
            if (insertCursor != null) {
                insertCursor.release();
            }
            if (targetWorkspace != null) {
                targetWorkspace.close();
            }
        }
        String zipFile = localPath.resolve(shpName + ".zip").toString();
        ZipAndRarUtil.toZip(targetFile, zipFile, true);
        DownloadUtil.downloadFile(localPath.resolve(shpName) + ".zip");
    }

    /**
     * Writes the result tree as a sheet: a header row, then one row per node in depth-first order,
     * sent straight to the response.
     */
    @Override
    public void exportCoverageExcel(CoverageAnalyseResultDTO resultDTO, HttpServletRequest request, HttpServletResponse response) {
        List<List<Object>> excelData = new ArrayList<>();
        List<Object> titles = new ArrayList<>();
        titles.add("卫星");
        titles.add("累加覆盖面积（km2）");
        // The deduplicated-area and coverage columns are always titled, as every row holds both
        // values. Per-district columns follow the data size column.
        titles.add("去重覆盖面积（km2）");
        titles.add("覆盖率（%）");
        titles.add("景数（景）");
        titles.add("数据量");
        // Extra headers come from the root's extend results only. addExtendResults gives every
        // node the same districts in the same order, so each row's extra cells line up under these
        // titles.
        if (resultDTO != null && resultDTO.getExtendResults() != null && resultDTO.getExtendResults().size() > 0) {
            for (CoverageAnalyseExtendResultDTO extendResult : resultDTO.getExtendResults()) {
                titles.add(extendResult.getStatName());
            }
        }
        excelData.add(titles);
        // A null result writes only the header row.
        addCoverage2Excel(resultDTO, excelData);
        try {
            // The file name header is set before the body is written, because headers cannot
            // change once the response stream has been written to.
            DownloadUtil.setDownloadFileName("coverageAnalyse.xlsx", request, response);
            ExcelUtil.writeExcel(excelData, response.getOutputStream());
        } catch (IOException e) {
            throw new RuntimeException("覆盖分析Excel导出失败：" + e.getMessage(), e);
        }
    }

    /**
     * Runs the analysis once per selected district and, for several districts, once more on their
     * union. It then adds each district's deduplicated area and percentage to the overall tree.
     */
    @Override
    public CoverageAnalyseResultDTO coverageAnalyseByHotDistrict(ImageCoverageAnalyseFilterDTO filterDTO) {
        if (filterDTO.getHotDistrictIdArray() == null || filterDTO.getHotDistrictIdArray().size() == 0) {
            throw new RuntimeException("请指定要统计的区域！");
        }
        if (filterDTO.getImageType() == null) {
            throw new RuntimeException("请指定要统计的影像类型！");
        }
        // Districts live in the system data source, so without its details there is nowhere to
        // read them from.
        if (dataSourceManager.getSystemDataSourceDetail() == null) {
            throw new RuntimeException("获取业务库信息失败！");
        }
        // One filter object is reused: each district, and later the union, overwrites its geometry
        // before coverageAnalyse runs.
        ImageQueryFilterDTO imageQueryFilter = new ImageQueryFilterDTO();
        imageQueryFilter.setImageType(filterDTO.getImageType());
        imageQueryFilter.setSatelliteArray(filterDTO.getSatelliteArray());
        imageQueryFilter.setProductTimeArray(filterDTO.getProductTimeArray());
        imageQueryFilter.setImportTimeArray(filterDTO.getImportTimeArray());
        imageQueryFilter.setMinCloudPercent(filterDTO.getMinCloudPercent());
        imageQueryFilter.setMaxCloudPercent(filterDTO.getMaxCloudPercent());

        // The system data source key opens the workspace that holds the district table.
        IFeatureWorkspace workspace = geoDatabaseService.openGeoWorkspace(dataSourceManager.getSystemDataSourceDetail().getKey());
        Assert.notNull(workspace, "热点区域获取失败-工作空间打开失败！");
        IGeometry mergeGeometry = null;
        Map<Integer, CoverageAnalyseResultDTO> hotDistrictMap = new HashMap<>();
        Map<Integer, String> hotDistrictNameMap = new HashMap<>();
        IFeatureCursor cursor = null;
        try {
            IFeatureClass hotDistrictFc = workspace.openFeatureClass("tbdm_districthot");
            if (hotDistrictFc == null) {
                throw new RuntimeException("热点区域要素类打开失败！");
            }
            List<String> filters = new ArrayList<>();
            for (Integer districtId : filterDTO.getHotDistrictIdArray()) {
                // Ids are formatted as numbers, so no quoting is needed; several ids are joined
                // with or.
                filters.add(String.format("%s = %d", "objectid", districtId));
            }
            IQueryFilter filter = new SpatialQueryFilter();
            filter.setWhereClause(String.join(" or ", filters));
            cursor = hotDistrictFc.searchFeature(filter);
            IFeature feature = null;
            // Each district is analysed while the cursor and workspace are still open, so a slow
            // analysis keeps them open.
            while ((feature = cursor.nextFeature()) != null) {
                IGeometry geometry = feature.getGeometry();
                // The object id must be an Integer and f_name a String, or the casts throw.
                Integer districtId = (Integer) feature.getObjectId();
                String districtName = (String) feature.getValue("f_name");
                imageQueryFilter.setGeometry(geometry.toWkt());
                CoverageAnalyseResultDTO analyseResultItem = coverageAnalyse(imageQueryFilter);
                hotDistrictMap.put(districtId, analyseResultItem);
                hotDistrictNameMap.put(districtId, districtName);
                if (mergeGeometry == null) {
                    mergeGeometry = geometry;
                } else {
                    mergeGeometry = mergeGeometry.union(geometry);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.release();
            }
            // The workspace is closed even when the search or an analysis fails.
            workspace.close();
        }
        CoverageAnalyseResultDTO resultDTO = null;
        // This counts districts found, not requested, so ids missing from the table are skipped.
        // With none found, the method returns null.
        if (hotDistrictNameMap.size() == 1) {
            // With one district, its own result is the overall result and also the value in the
            // map, so the loop below records that district against itself.
            resultDTO = hotDistrictMap.values().iterator().next();
        } else if (mergeGeometry != null) {
            imageQueryFilter.setGeometry(mergeGeometry.toWkt());
            resultDTO = coverageAnalyse(imageQueryFilter);
        }
        // Extend columns follow the map's iteration order, not the order of the requested ids.
        if (resultDTO != null) {
            for (Map.Entry<Integer, CoverageAnalyseResultDTO> entry : hotDistrictMap.entrySet()) {
                Integer districtId = entry.getKey();
                String districtName = hotDistrictNameMap.get(districtId);
                CoverageAnalyseResultDTO hotResultItem = entry.getValue();
                addExtendResults(resultDTO, hotResultItem, districtName);
            }
        }
        return resultDTO;
    }

    /**
     * Appends a district's deduplicated area and coverage percent to a node. It then walks the
     * node's children, pairing each with the district result's child of the same satellite; a
     * missing pair contributes zeros.
     */
    private void addExtendResults(CoverageAnalyseResultDTO resultDTO, CoverageAnalyseResultDTO hotAreaResult, String districtName) {
        List<CoverageAnalyseExtendResultDTO> extendResults = resultDTO.getExtendResults();
        // Both boundaries are cleared on every node of the overall tree, so the returned tree no
        // longer carries those geometries.
        resultDTO.setIntersectionBoundary(null);
        resultDTO.setUnIntersectionBoundary(null);
        if (extendResults == null) {
            extendResults = new ArrayList<>();
            resultDTO.setExtendResults(extendResults);
        }
        CoverageAnalyseExtendResultDTO areaResult = new CoverageAnalyseExtendResultDTO();
        areaResult.setStatName(districtName + "去重覆盖面积（km2）");
        areaResult.setStatValue(hotAreaResult == null ? 0.0 : hotAreaResult.getIntersectionArea());
        extendResults.add(areaResult);

        CoverageAnalyseExtendResultDTO coverageResult = new CoverageAnalyseExtendResultDTO();
        coverageResult.setStatName(districtName + "覆盖率（%）");
        coverageResult.setStatValue(hotAreaResult == null ? 0.0 : hotAreaResult.getCoveragePercent());
        extendResults.add(coverageResult);

        // Pairing looks at satellite text alone, so the first district child with that satellite
        // is used even where the sensors differ.
        if (resultDTO.getChildren() != null && resultDTO.getChildren().size() > 0) {
            CoverageAnalyseResultDTO hotChild = null;
            for (CoverageAnalyseResultDTO child : resultDTO.getChildren()) {
                if (hotAreaResult != null && hotAreaResult.getChildren() != null && hotAreaResult.getChildren().size() > 0) {
                    hotChild = ListUtil.find(hotAreaResult.getChildren(), f -> f.getSatellite().equals(child.getSatellite()));
                }
                addExtendResults(child, hotChild, districtName);
            }
        }
    }

    /**
     * Pre-order walk: a node's row is added before its children's rows, with cells in the order of
     * the header titles.
     */
    private void addCoverage2Excel(CoverageAnalyseResultDTO resultDTO, List<List<Object>> excelData) {
        if (resultDTO == null) {
            return;
        }
        List<Object> data = new ArrayList<>();
        data.add(resultDTO.getSatellite());
        data.add(resultDTO.getIntersectionAreaSum());
        data.add(resultDTO.getIntersectionArea());
        data.add(resultDTO.getCoveragePercent());
        data.add(resultDTO.getCount());
        data.add(resultDTO.getDataSize());
        if (resultDTO.getExtendResults() != null && resultDTO.getExtendResults().size() > 0) {
            for (CoverageAnalyseExtendResultDTO extendResult : resultDTO.getExtendResults()) {
                data.add(extendResult.getStatValue());
            }
        }
        excelData.add(data);
        if (resultDTO.getChildren() != null && resultDTO.getChildren().size() > 0) {
            for (CoverageAnalyseResultDTO child : resultDTO.getChildren()) {
                addCoverage2Excel(child, excelData);
            }
        }
    }

    /**
     * Turns a byte count into a string with a unit. It divides by 1024 while the value is strictly
     * above 1024, rounding to two decimals each time. Example: 5368709120 gives 5242880.00, then
     * 5120.00, then 5.00, so the result is "5.00 GB". 1024 itself stays "1024 B", and 1536 becomes
     * "1.50 KB".
     */
    private void setCoverageAnalyseResultDataSize(CoverageAnalyseResultDTO analyseResult) {
        // The input must still be a plain number, so this runs once per tree, after all sums are
        // done.
        BigDecimal bigDecimal = new BigDecimal(analyseResult.getDataSize());
        String[] unit = {"B","KB", "MB", "GB","TB"};
        int index = 0;
        while(bigDecimal.compareTo(new BigDecimal(1024)) > 0){
            index++;
            bigDecimal = bigDecimal.divide(new BigDecimal(1024), 2, RoundingMode.HALF_UP);
        }
        analyseResult.setDataSize(bigDecimal + " " + unit[index]);

        // Children are formatted recursively; each child still holds its own unformatted sum at
        // this point.
        if (analyseResult.getChildren() != null && analyseResult.getChildren().size() > 0) {
            for (CoverageAnalyseResultDTO child : analyseResult.getChildren()) {
                setCoverageAnalyseResultDataSize(child);
            }
        }
    }

    /**
     * Copies the footprints of the given data ids, grouped by dataset id, into one polygon class
     * named coverageArea, then zips it and downloads it. Datasets whose data source or workspace
     * cannot be resolved are skipped.
     */
    private void exportCoverageArea(Map<String, List<String>> dataIdMap, String resultPath) {
        IFeatureWorkspace targetWorkspace = null;
        IFeatureCursor insertCursor = null;
        Path localPath = Paths.get(resultPath);
        String targetFile = localPath.resolve("coverageArea").toString();
        int featureCount = 0;
        try {
            targetWorkspace = WorkspaceUtil.createLocalFileGeodatabase(targetFile);
            IFields fields = new Fields();
            fields.addField(FieldUtil.buildObjectIdField("objectid", "ObjectID"));
            fields.addField(new Field("F_DATAID", "数据ID", FieldType.String, 32));
            fields.addField(FieldUtil.buildShapeField("shape", "ObjectID", GeometryType.Polygon, defaultCoordSchemeProperties.getSrid() == null ? 4490 : defaultCoordSchemeProperties.getSrid()));

            IFeatureClass featureClass = targetWorkspace.createFeatureClass("coverageArea", fields, FeatureType.Polygon, "shape", "");
            if (featureClass==null) {
                throw new RuntimeException("要素类创建失败！");
            }
            featureClass.createSpatialIndex();
            insertCursor = featureClass.insertFeature();
            for (String datasetId : dataIdMap.keySet()) {
                // The dataset id yields the data source key and the short feature class name.
                DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
                DataSourceDTO dataSourceDTO = dataSourceManager.getGeoDatabaseDetail(nameInfo.getDsKey());
                if (dataSourceDTO == null) {
                    continue;
                }
                IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
                if (workspace == null) {
                    continue;
                }
                IFeatureCursor cursor = null;
                try {
                    IFeatureClass srcFeatureClass = workspace.openFeatureClass(nameInfo.getShortName());
                    IQueryFilter filter = new QueryFilter();
                    // Uses the same quoted, or-joined id condition as coverageAnalyseByDataIds,
                    // built per dataset.
                    filter.setWhereClause(String.join(" or ", ListUtil.convertAll(dataIdMap.get(datasetId), f -> String.format("%s = '%s'", "F_DATAID", String.valueOf(f).replace("'", "''")))));
                    cursor = srcFeatureClass.searchFeature(filter);
                    for (IFeature srcFeature = cursor.nextFeature(); srcFeature != null; srcFeature = cursor.nextFeature()) {
                        String dataId = srcFeature.getValue("F_DATAID").toString();
                        IFeature feature = featureClass.createFeature();
                        feature.setValue("F_DATAID", dataId);
                        IGeometry geometry = srcFeature.getGeometry();
                        // Each copy is reprojected from the source class's system to the output's,
                        // so every output feature shares one system.
                        geometry = geometry.projectToCopy(srcFeatureClass.getSpatialReferenceSystem(), featureClass.getSpatialReferenceSystem());
                        feature.setGeometry(geometry);
                        insertCursor.insertFeature(feature);
                        featureCount++;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.release();
                    }
                    // Each source workspace is closed as soon as its dataset is done.
                    workspace.close();
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        } finally {
            if (insertCursor != null) {
                insertCursor.release();
            }
            if (targetWorkspace != null) {
                targetWorkspace.close();
            }
        }
        // The empty check runs after the finally block, so the target workspace is already closed
        // when it throws.
        if (featureCount == 0) {
            throw new RuntimeException("未查询到待下载数据！");
        }
        String zipFile = localPath.resolve("coverageArea.zip").toString();
        ZipAndRarUtil.toZip(targetFile, zipFile, true);
        DownloadUtil.downloadFile(localPath.resolve("coverageArea") + ".zip");
    }

    /**
     * Recursively maps leaf groups onto the dictionary. For each entry it first recurses into the
     * sub-entries and, if that yields nodes, wraps them in an aggregate node. Then, for
     * satellite-level entries, it merges the matching leaf groups into one node, so one entry can
     * add two nodes.
     */
    private List<CoverageAnalyseResultDTO> getAnalyseResultChildren(DmDictValueDTO dictValueDTO, List<CoverageAnalyseResultDTO> resultItems, IGeometry queryGeometry, double area) {
        List<CoverageAnalyseResultDTO> results = new ArrayList<>();
        // An entry with no sub-entries adds nothing here; its groups are matched in the caller's
        // loop, where that entry is the item.
        if (dictValueDTO.getChildren() == null || dictValueDTO.getChildren().size() <= 0) {
            return results;
        }
        for (DmDictValueDTO item : dictValueDTO.getChildren()) {
            List<CoverageAnalyseResultDTO> children = getAnalyseResultChildren(item, resultItems, queryGeometry, area);
            if (children.size() > 0) {
                // Aggregate node: the id and parent id come from the dictionary entry, and its
                // code fills the satellite column. Counts, sizes and summed areas are added up,
                // boundaries are unioned, and each child is re-parented to this entry.
                CoverageAnalyseResultDTO resultItem = new CoverageAnalyseResultDTO();
                resultItem.setId(item.getId() + "");
                resultItem.setPid(item.getFatherId() + "");
                resultItem.setObjectIdArray(new ArrayList<>());
                resultItem.setDataFromArray(new ArrayList<>());
                resultItem.setExtendResults(new ArrayList<>());
                resultItem.setSatellite(item.getCode());
                IGeometry unionGeometry = null;
                long dataSize = 0;
                int count = 0;
                double intersectionAreaSum = 0.0;
                for (CoverageAnalyseResultDTO child : children) {
                    IGeometry geometry = GeometryFunc.createGeometry(child.getIntersectionBoundary());
                    if (unionGeometry == null) {
                        unionGeometry = geometry.clone();
                    } else {
                        unionGeometry = unionGeometry.union(geometry);
                    }
                    count += child.getCount();
                    dataSize += Long.parseLong(child.getDataSize());
                    intersectionAreaSum += child.getIntersectionAreaSum();
                    child.setDataSize(child.getDataSize());
                    resultItem.getObjectIdArray().addAll(child.getObjectIdArray());
                    for (String dataFrom : child.getDataFromArray()) {
                        if (!resultItem.getDataFromArray().contains(dataFrom)) {
                            resultItem.getDataFromArray().add(dataFrom);
                        }
                    }
                    // Each child gets this entry's id as its parent id, replacing any earlier
                    // value.
                    child.setPid(resultItem.getId());
                }
                resultItem.setCount(count);
                resultItem.setDataSize(dataSize + "");
                resultItem.setIntersectionAreaSum(intersectionAreaSum);
                // The percentage and deduplicated area are computed from the union of the
                // children's clipped boundaries.
                completeCoverageAnalyseResult(resultItem, unionGeometry, queryGeometry, area);
                resultItem.setChildren(children);
                results.add(resultItem);
            }
            // 仅层级0~2或备注为“卫星”的字典项按卫星名称匹配分析结果
            if (item.getLevel() != 0 && item.getLevel() != 1 && item.getLevel() != 2 && !"卫星".equals(item.getRemark())) {
                continue;
            }
            // A group matches when its satellite equals the entry code or any remark alias,
            // ignoring case. Remarks may use | or , as the separator, and the marker word itself
            // is not an alias. Example: remark "P|Q" gives the names [code, P, Q].
            List<CoverageAnalyseResultDTO> list = ListUtil.findAll(resultItems, f -> {
                List<String> satelliteNames = new ArrayList<>();
                satelliteNames.add(item.getCode());
                if(StringUtil.isNotEmpty(item.getRemark())){
                    String remark = item.getRemark();
                    if (remark.contains("|")) {
                        remark = remark.replace("|", ",");
                    }
                    String[] aliasNames = remark.split(",");
                    for (String aliasName : aliasNames) {
                        if (!"卫星".equals(aliasName)) {
                            satelliteNames.add(aliasName);
                        }
                    }
                }
                for (String name : satelliteNames) {
                    if (f.getSatellite().equalsIgnoreCase(name)) {
                        return true;
                    }
                }
                return false;
            });
            if (list != null && list.size() > 0) {
                List<CoverageAnalyseResultDTO> targetList = new ArrayList<>();
                // 有下级字典项时按传感器编码或别名前缀筛选，否则全部纳入
                if (item.getChildren() != null && item.getChildren().size() > 0) {
                    // Sensor matching is a case-sensitive prefix test on the code and the
                    // comma-separated remark aliases; for example, sensor "XY2" matches code "XY".
                    // The identity check keeps a group from being added twice when several names
                    // match.
                    for (DmDictValue sensorCode : item.getChildren()) {
                        for (CoverageAnalyseResultDTO sensorResult : list) {
                            List<String> sensorNames = new ArrayList<>();
                            sensorNames.add(sensorCode.getCode());
                            if (StringUtil.isNotEmpty(sensorCode.getRemark())) {
                                String[] aliasNames = sensorCode.getRemark().split(",");
                                for (String aliasName : aliasNames) {
                                    sensorNames.add(aliasName);
                                }
                            }
                            for (String name : sensorNames) {
                                if (sensorResult.getSensor().startsWith(name) && targetList.stream().noneMatch(t -> t == sensorResult)) {
                                    targetList.add(sensorResult);
                                }
                            }
                        }
                    }
                } else {
                    targetList.addAll(list);
                }
                if (targetList.size() > 0) {
                    // mergeAnalyseResult folds into the first group and changes it in place, so
                    // that group object in resultItems now holds the merged totals.
                    CoverageAnalyseResultDTO target = mergeAnalyseResult(targetList);
                    IGeometry geometry = GeometryFunc.createGeometry(target.getIntersectionBoundary());
                    // The merged boundary is the unclipped union of footprints;
                    // completeCoverageAnalyseResult clips it and sets the percentage.
                    completeCoverageAnalyseResult(target, geometry, queryGeometry, area);
                    target.setDataSize(target.getDataSize() + "");
                    results.add(target);
                }
            }
        }
        return results;
    }

    /**
     * Folds every later element into the first and returns it. The list must be non-empty, and a
     * one-element list returns its element unchanged. Counts, byte sizes and summed areas are
     * added, boundaries are unioned, ids are appended and each data source is added once.
     */
    private CoverageAnalyseResultDTO mergeAnalyseResult(List<CoverageAnalyseResultDTO> list) {
        CoverageAnalyseResultDTO result = list.get(0);
        for (int i = 1; i < list.size(); i++) {
            result.setCount(result.getCount() + list.get(i).getCount());
            long dataSize = Long.parseLong(list.get(i).getDataSize()) + Long.parseLong(result.getDataSize());
            result.setDataSize(dataSize + "");
            double intersectionAreaSum = list.get(i).getIntersectionAreaSum() + result.getIntersectionAreaSum();
            result.setIntersectionAreaSum(intersectionAreaSum);
            IGeometry unionGeometry = GeometryFunc.createGeometry(result.getIntersectionBoundary()).union(GeometryFunc.createGeometry(list.get(i).getIntersectionBoundary()));
            result.setIntersectionBoundary(unionGeometry.toWkt());
            result.setUnionGeometry(unionGeometry.toWkt());
            result.getObjectIdArray().addAll(list.get(i).getObjectIdArray());
            for (String dataFrom : list.get(i).getDataFromArray()) {
                if (!result.getDataFromArray().contains(dataFrom)) {
                    result.getDataFromArray().add(dataFrom);
                }
            }
        }
        return result;
    }

    /**
     * Clips a coverage geometry to the query area and stores the covered and uncovered boundaries,
     * the deduplicated covered area and the percentage. A null geometry leaves the node unchanged.
     */
    private void completeCoverageAnalyseResult(CoverageAnalyseResultDTO resultItem, IGeometry geometry, IGeometry queryGeometry, double area) {
        if (geometry == null) {
            return;
        }
        IGeometry intersectionGeometry = queryGeometry.intersection(geometry);
        IGeometry unIntersectionGeometry = queryGeometry.difference(geometry);
        resultItem.setIntersectionBoundary(intersectionGeometry.toWkt());
        // unionGeometry keeps the unclipped shape, while intersectionBoundary holds only the part
        // inside the query area.
        resultItem.setUnionGeometry(geometry.toWkt());
        double intersectionArea = convertGeometryArea2Km2(intersectionGeometry);
        resultItem.setRegionArea(area);
        resultItem.setIntersectionArea(intersectionArea);
        // No uncovered part means full coverage, so the value is set directly to 100 rather than
        // computed.
        if (unIntersectionGeometry == null || unIntersectionGeometry.isEmpty()) {
            resultItem.setCoveragePercent(100.0);
            resultItem.setUnIntersectionBoundary(null);
        } else {
            // The ratio is rounded to four decimals before multiplying, which gives two decimals
            // of percent. Example: 37.5 km² of 120 km² gives 0.3125, so 31.25; one third gives
            // 0.3333, so 33.33.
            BigDecimal percent = new BigDecimal(intersectionArea).divide(new BigDecimal(area), 4, RoundingMode.HALF_UP).multiply(new BigDecimal("100"));
            resultItem.setCoveragePercent(percent.doubleValue());
            resultItem.setUnIntersectionBoundary(unIntersectionGeometry.toWkt());
        }
    }

    /**
     * Returns the area in km². The geometry is taken to be in the configured SRID, or 4490 when
     * that is unset. A geographic system is first projected to an equal-area one, so degrees
     * become metres.
     */
    private double convertGeometryArea2Km2(IGeometry geometry) {
        // The raw area is used only when the system is projected, and its units are then taken as
        // metres.
        double area = geometry.getArea();
        int srid = defaultCoordSchemeProperties.getSrid() == null ? 4490 : defaultCoordSchemeProperties.getSrid();
        ISpatialReferenceSystem srs= SpatialReferenceSystemFunc.createSpatialReference(srid);
        if (srs.getType() == SpatialReferenceSystemType.Geographic) {
            // The target projection is an Albers equal-area conic set up with the parameters given
            // to SetACEA. It uses the same geographic coordinate system as the source, with units
            // in metres.
            SpatialReference dstSR = new SpatialReference();
            dstSR.SetProjCS("Albers Equal Area Conic for China");
            dstSR.SetACEA(25.0, 47.0, 0.0, 105.0, 25.0, 0.0);

            SpatialReference geogCS = new SpatialReference();
            geogCS.ImportFromEPSG(srid);

            dstSR.CopyGeogCSFrom(geogCS);
            dstSR.SetLinearUnits("Meter", 1.0);
            CoordinateTransformation ct = new CoordinateTransformation(geogCS, dstSR);
            // The geometry passes into GDAL as WKT and is projected on a clone, leaving the parsed
            // original untouched.
            Geometry geom = Geometry.CreateFromWkt(geometry.toWkt());
            Geometry geomProj = geom.Clone();
            geomProj.Transform(ct);
            double areaSqm = geomProj.Area();
            // Converts square metres to km² by dividing by one million; for example, 2500000 m²
            // gives 2.5.
            area = areaSqm / 1000000d;
        } else {
            area = area / 1000000d;
        }
        return area;
    }
}
