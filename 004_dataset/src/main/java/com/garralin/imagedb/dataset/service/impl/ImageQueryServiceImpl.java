/*
 * Serves image catalogue searches and exports over a business snapshot dataset that is resolved
 * through the image dataset service. A free-text request is first cut into a words filter by
 * segment, which fills in the region id, the dataset and the paging defaults; queryByWordsFilter
 * and queryThematicByWordsFilter then turn it into a spatial query, and the image path runs
 * through queryByGeometry into query. Name lists read from Excel or text files, and lists of data
 * ids, build OR-ed attribute conditions for the same query paths. Exports either take a filter
 * directly or go through a short-lived permit: exportImagePermit stores the filter in the
 * exportFilter cache and exportImageByPermit reads it back. The export type then chooses a
 * shapefile, a zip of snapshot files, an Excel sheet, or the part of a polygon that no image
 * covers.
 */
package com.garralin.imagedb.dataset.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;

import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ExcelUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.common.util.PinyinUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.util.ZipAndRarUtil;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.properties.DefaultCoordSchemeProperties;
import com.garralin.adf.dms.config.service.DictionaryService;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datum.ThumbDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictItemDTO;
import com.garralin.adf.dms.datasource.dto.district.DmDistrictDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.DistrictService;
import com.garralin.adf.dms.datasource.service.FileDataService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.ThumbService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.constant.ImageExportTypeEnum;
import com.garralin.imagedb.dataset.constant.ImageSortFieldEnum;
import com.garralin.imagedb.dataset.dto.ImgDatumTypeDTO;
import com.garralin.imagedb.dataset.dto.ImgDatumTypeFieldDTO;
import com.garralin.imagedb.dataset.dto.hanlp.QueryWordsFilter;
import com.garralin.imagedb.dataset.dto.query.ImageDetailQueryResult;
import com.garralin.imagedb.dataset.dto.query.ImageExportFilterDTO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryFilterDTO;
import com.garralin.imagedb.dataset.dto.query.ImageQueryResult;
import com.garralin.imagedb.dataset.dto.query.ImageRangeDTO;
import com.garralin.imagedb.dataset.dto.query.ImageResult;
import com.garralin.imagedb.dataset.dto.query.ImageSampleDetailQueryResult;
import com.garralin.imagedb.dataset.dto.query.ThematicQueryResult;
import com.garralin.imagedb.dataset.dto.query.TimeFilterDTO;
import com.garralin.imagedb.dataset.entity.ImgDataset;
import com.garralin.imagedb.dataset.service.ImageDatasetService;
import com.garralin.imagedb.dataset.service.ImageQueryService;
import com.garralin.imagedb.dataset.service.ImgDatumTypeService;
import com.garralin.imagedb.dataset.util.FileReadUtil;
import com.garralin.imagedb.dataset.util.HanLPUtil;
import com.garralin.imagedb.dataset.util.ImageDateUtil;
import com.garralin.imagedb.dataset.util.ImageQueryFilterUtil;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

/**
 * 影像查询服务
 **/
@Service
public class ImageQueryServiceImpl implements ImageQueryService {

    private final static Logger log = LoggerFactory.getLogger(ImageQueryServiceImpl.class);

    @Resource
    private ImageDatasetService imageDatasetService;
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private DataSourceService dataSourceService;
    @Resource
    private GeoDatabaseService geoDatabaseService;
    @Resource
    private FileDataService fileDataService;
    @Resource
    private ThumbService thumbService;
    @Resource
    private ImgDatumTypeService imgDatumTypeService;
    @Resource
    private DictionaryService dictionaryService;
    @Resource
    private DistrictService districtService;
    @Resource
    private DefaultCoordSchemeProperties defaultCoordSchemeProperties;

    /**
     * Dictionary code of the sensor classification tree; segment loads it into the segmenter's
     * custom dictionary before splitting text.
     */
    private final String DIC_SensorClassification = "DIC_SensorClassification";
    /**
     * Dictionary code of the product classification tree, loaded together with the sensor tree so
     * the segmenter can recognise product terms as well as sensors.
     */
    private final String DIC_ImageClassification = "DIC_DOMClassification";

    /**
     * Holds export filters keyed by the permit string that exportImagePermit returns; it is built
     * in initCache and read in exportImageByPermit.
     */
    private Cache<String, ImageExportFilterDTO> exportFilter;

    @Autowired
    public void initCache() {
        exportFilter = Caffeine.newBuilder().expireAfterWrite(3, TimeUnit.MINUTES).maximumSize(10000).build();
    }

    /**
     * Loads the same two dictionary trees into the segmenter that segment loads at the start of
     * each of its calls.
     */
    private void initHanLP() {
        DmDictValueDTO originalDictValue = dictionaryService.getDictionaryTree(DIC_SensorClassification);
        DmDictValueDTO productDictValue = dictionaryService.getDictionaryTree(DIC_ImageClassification);
        HanLPUtil.loadCustomMachineDictionary(originalDictValue, productDictValue);
    }

    /**
     * Parses free text into a filter that queryByWordsFilter, queryThematicByWordsFilter or
     * convertWordsFilter can use directly. It resolves the place against the default district
     * scheme and then either finds a thematic layer or checks that satellites were given. Last, it
     * sets paging and sort defaults.
     */
    @Override
    public QueryWordsFilter segment(String text) {
        // The dictionaries are reloaded on every call, so dictionary edits take effect on the next
        // segmentation without a restart.
        DmDictValueDTO originalDictValue = dictionaryService.getDictionaryTree(DIC_SensorClassification);
        DmDictValueDTO productDictValue = dictionaryService.getDictionaryTree(DIC_ImageClassification);
        HanLPUtil.loadCustomMachineDictionary(originalDictValue, productDictValue);
        QueryWordsFilter wordsFilter = HanLPUtil.segment(text);
        List<DmDistrictDTO> districts = districtService.list();
        // A district scheme flagged as default is required; every place lookup below is scoped to
        // it.
        DmDistrictDTO defaultDistrict = ListUtil.find(districts, DmDistrictDTO::getIsDefault);
        if (defaultDistrict == null) {
            throw new RuntimeException("请指定默认区域定位方案");
        }
        // With no place in the text, the scheme's default item is used. Otherwise the first item
        // matching the place name wins. Either way, regionId becomes the item's numeric id as a
        // string, which the query methods later read back with Long.parseLong.
        if (StringUtil.isEmptyOrWhiteSpace(wordsFilter.getPlace())) {
            DistrictItemDTO districtItem = districtService.getDefaultDistrictItem(defaultDistrict.getId());
            if (districtItem == null) {
                throw new RuntimeException("请指定查询地区");
            }
            wordsFilter.setPlace(districtItem.getName());
            wordsFilter.setRegionId(districtItem.getId() + "");
        } else {
            List<DistrictItemDTO> districtItems = districtService.getDistrictItem(defaultDistrict.getId(), null, null, wordsFilter.getPlace(), false, null);
            if (districtItems.size() == 0) {
                throw new RuntimeException("请指定区域定位方案中的地区进行查询");
            }
            wordsFilter.setPlace(districtItems.get(0).getName());
            wordsFilter.setRegionId(districtItems.get(0).getId() + "");
        }
        // Thematic requests need a layer name. Each GeoDatabase data source is searched for it,
        // first by the name as given and then, if that finds nothing, by its pinyin form with the
        // boolean argument switched to true. The first data source with a hit supplies the alias,
        // dataset id, short name and data source key, and the loop stops there.
        if (wordsFilter.getImageType() == ImageDatasetTypeEnum.ThematicDataset.getValue()) {
            //查询专题产品图层
            if (StringUtil.isEmptyOrWhiteSpace(wordsFilter.getLayer())) {
                throw new RuntimeException("请指定专题产品图层");
            }
            String layer = wordsFilter.getLayer();
            String pyLayer = PinyinUtil.convertToPinYin(layer);
            List<DataStoreTypeEnum> dataStoreTypes = new ArrayList<>();
            dataStoreTypes.add(DataStoreTypeEnum.GeoDatabase);
            List<DataSourceDTO> dsList = dataSourceService.listDataSource(dataStoreTypes, null, null);
            for (DataSourceDTO ds : dsList) {
                // Only the first of up to 10 matches on page 0 is used.
                PageList<FeatureClassDTO> pageList = geoDatabaseService.listAllFeatureClass(ds.getKey(), null, null, null, false, layer, 0, 10);
                if (pageList.getTotal() == 0) {
                    pageList = geoDatabaseService.listAllFeatureClass(ds.getKey(), null, null, null, true, pyLayer, 0, 10);
                }
                if (pageList.getTotal() <= 0) {
                    continue;
                }
                wordsFilter.setLayer(pageList.getList().get(0).getAliasName());
                wordsFilter.setDatasetId(pageList.getList().get(0).getId());
                DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(wordsFilter.getDatasetId());
                wordsFilter.setDatasetName(nameInfo.getShortName());
                wordsFilter.setDsKey(nameInfo.getDsKey());
                break;
            }
            // The dataset id stays empty only when no data source matched, so this reports the
            // layer as not found.
            if (StringUtil.isEmptyOrWhiteSpace(wordsFilter.getDatasetId())) {
                throw new RuntimeException(String.format("未查询到专题产品图层[%s]", layer));
            }
            String displayMessage = String.format("即将为您搜索的是: 地区:%s 图层:%s 数据类型:专题产品", wordsFilter.getPlace(), wordsFilter.getLayer());
            wordsFilter.setDisplayMessage(displayMessage);
        } else {
            // Image requests need at least one satellite; an empty list and a missing list are
            // rejected in the same way.
            if (wordsFilter.getSatelliteArray()==null||wordsFilter.getSatelliteArray().size() == 0) {
                throw new RuntimeException("请指定卫星");
            }
            // The time label falls back to a bare prefix. When both times are present, the product
            // time is formatted last and replaces the receive-time label.
            String time = "时间:";
            if (wordsFilter.getImportTime() != null) {
                String startTime = ImageDateUtil.format(wordsFilter.getImportTime().getStartTime(), "yyyy-MM-dd");
                String endTime = ImageDateUtil.format(wordsFilter.getImportTime().getEndTime(), "yyyy-MM-dd");
                time = String.format("接收时间: %s - %s", startTime, endTime);
            }
            if (wordsFilter.getProductTime() != null) {
                String startTime = ImageDateUtil.format(wordsFilter.getProductTime().getStartTime(), "yyyy-MM-dd");
                String endTime = ImageDateUtil.format(wordsFilter.getProductTime().getEndTime(), "yyyy-MM-dd");
                time = String.format("时间: %s - %s", startTime, endTime);
            }
            // Any type other than original imagery is labelled as a base product here, because the
            // thematic case was handled above.
            String imageTypeStr = wordsFilter.getImageType() == ImageDatasetTypeEnum.OriginalImageDataset.getValue() ? "原始影像" : "基础产品";
            String displayMessage = String.format("即将为您搜索的是:地区:%s %s 卫星:%s 数据类型:%s", wordsFilter.getPlace(), time, String.join(",", wordsFilter.getSatelliteNatures()), imageTypeStr);
            wordsFilter.setDisplayMessage(displayMessage);
        }
        // Defaults: first page, 20 rows, 128-pixel thumbnails, sorted by product time; sortType 0
        // gives "asc" in queryByGeometry.
        wordsFilter.setPageIndex(0);
        wordsFilter.setRows(20);
        wordsFilter.setThumbSize(128);
        wordsFilter.setOderFieldId(ImageSortFieldEnum.ProductTime.getValue());
        wordsFilter.setSortType(0);
        return wordsFilter;
    }

    /**
     * Runs the image search for a segmented filter. The region geometry is fetched before the type
     * check, so a non-numeric regionId fails in parseLong first. Thematic filters are rejected
     * here and belong to queryThematicByWordsFilter.
     */
    @Override
    public ImageQueryResult queryByWordsFilter(QueryWordsFilter wordsFilter) {
        //解析地区(默认当前被设置为默认的区域定位方案)
        IGeometry geometry = districtService.getDistrictItemGeometry(Long.parseLong(wordsFilter.getRegionId()));
        if (wordsFilter.getImageType() != ImageDatasetTypeEnum.OriginalImageDataset.getValue() && wordsFilter.getImageType() != ImageDatasetTypeEnum.ProcessedImageDataset.getValue()) {
            throw new RuntimeException("该接口仅支持原始影像和成果影像");
        }
        // Both time filters are wrapped as one-element arrays, because the image filter takes
        // lists of time ranges. The query uses the region WKT with an intersects relation.
        ImageQueryFilterDTO filterDTO = new ImageQueryFilterDTO();
        filterDTO.setImageType(wordsFilter.getImageType());
        filterDTO.setGeometry(geometry.toWkt());
        filterDTO.setRelation(SpatialRelationType.Intersects);
        if (wordsFilter.getImportTime() != null) {
            List<TimeFilterDTO> importTimeArray = new ArrayList<>();
            importTimeArray.add(wordsFilter.getImportTime());
            filterDTO.setImportTimeArray(importTimeArray);
        }
        if (wordsFilter.getProductTime() != null) {
            List<TimeFilterDTO> productTimeArray = new ArrayList<>();
            productTimeArray.add(wordsFilter.getProductTime());
            filterDTO.setProductTimeArray(productTimeArray);
        }
        filterDTO.setPageIndex(wordsFilter.getPageIndex());
        filterDTO.setRows(wordsFilter.getRows());
        filterDTO.setThumbSize(wordsFilter.getThumbSize());
        filterDTO.setOderFieldId(wordsFilter.getOderFieldId());
        filterDTO.setSortType(wordsFilter.getSortType());
        filterDTO.setSatelliteArray(wordsFilter.getSatelliteArray());
        return queryByGeometry(filterDTO);
    }

    /**
     * Queries the thematic dataset chosen in segment by intersecting it with the region geometry.
     * It copies the generic result into a ThematicQueryResult and attaches the dataset's render
     * settings.
     */
    @Override
    public DataQueryResult queryThematicByWordsFilter(QueryWordsFilter wordsFilter) {
        if (wordsFilter.getImageType() != ImageDatasetTypeEnum.ThematicDataset.getValue()) {
            throw new RuntimeException("该接口仅支持专题产品");
        }
        IGeometry geometry = districtService.getDistrictItemGeometry(Long.parseLong(wordsFilter.getRegionId()));
        QueryFilterDTO filterDTO = new QueryFilterDTO();
        List<String> geometryList = new ArrayList<>();
        geometryList.add(geometry.toWkt());
        filterDTO.setGeometryList(geometryList);
        filterDTO.setPageIndex(wordsFilter.getPageIndex());
        filterDTO.setRows(wordsFilter.getRows());
        //查询
        filterDTO.setRelation(SpatialRelationType.Intersects);
        filterDTO.setReturnCount(true);
        ThematicQueryResult thematicQueryResult = new ThematicQueryResult();
        DataQueryResult queryResult = geoDatabaseService.queryGeoDataset(wordsFilter.getDatasetId(), filterDTO);
        thematicQueryResult.setId(queryResult.getId());
        thematicQueryResult.setName(queryResult.getName());
        thematicQueryResult.setAliasName(queryResult.getAliasName());
        thematicQueryResult.setData(queryResult.getData());
        thematicQueryResult.setTotal(queryResult.getTotal());
        thematicQueryResult.setFields(queryResult.getFields());
        thematicQueryResult.setErrorMessage(queryResult.getErrorMessage());
        thematicQueryResult.setRender(dataSourceManager.getDatasetRender(wordsFilter.getDatasetId()));
        return thematicQueryResult;
    }

    /**
     * Builds the same ImageQueryFilterDTO that queryByWordsFilter builds, but checks no image type
     * and runs no query. This lets a caller adjust the filter before passing it to queryByGeometry
     * or queryDataIds.
     */
    @Override
    public ImageQueryFilterDTO convertWordsFilter(QueryWordsFilter wordsFilter) {
        ImageQueryFilterDTO filterDTO = new ImageQueryFilterDTO();
        filterDTO.setImageType(wordsFilter.getImageType());
        IGeometry geometry = districtService.getDistrictItemGeometry(Long.parseLong(wordsFilter.getRegionId()));
        filterDTO.setGeometry(geometry.toWkt());
        filterDTO.setRelation(SpatialRelationType.Intersects);
        if (wordsFilter.getImportTime() != null) {
            List<TimeFilterDTO> importTimeArray = new ArrayList<>();
            importTimeArray.add(wordsFilter.getImportTime());
            filterDTO.setImportTimeArray(importTimeArray);
        }
        if (wordsFilter.getProductTime() != null) {
            List<TimeFilterDTO> productTimeArray = new ArrayList<>();
            productTimeArray.add(wordsFilter.getProductTime());
            filterDTO.setProductTimeArray(productTimeArray);
        }
        filterDTO.setPageIndex(wordsFilter.getPageIndex());
        filterDTO.setRows(wordsFilter.getRows());
        filterDTO.setThumbSize(wordsFilter.getThumbSize());
        filterDTO.setOderFieldId(wordsFilter.getOderFieldId());
        filterDTO.setSortType(wordsFilter.getSortType());
        filterDTO.setSatelliteArray(wordsFilter.getSatelliteArray());
        return filterDTO;
    }

    /**
     * Converts the image filter into a paged data query with counts and geometry, then hands it to
     * query together with the thumbnail size and image type.
     */
    @Override
    public ImageQueryResult queryByGeometry(ImageQueryFilterDTO filterDTO) {
        // A null or zero image type is treated as original imagery. The filter is changed in
        // place, so the caller sees the default too.
        if (filterDTO.getImageType() == null || filterDTO.getImageType() == 0) {
            filterDTO.setImageType(ImageDatasetTypeEnum.OriginalImageDataset.getValue());
        }
        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        queryFilterDTO.setReturnCount(true);
        queryFilterDTO.setReturnGeometry(true);
        queryFilterDTO.setRows(filterDTO.getRows());
        queryFilterDTO.setPageIndex(filterDTO.getPageIndex());
        // The single geometry and the geometry list are merged into one list. Either may be empty,
        // and when both are empty no geometry is added.
        List<String> geometryList = new LinkedList<>();
        if (StringUtil.isNotEmpty(filterDTO.getGeometry())) {
            geometryList.add(filterDTO.getGeometry());
        }
        if (filterDTO.getGeometryList() != null && filterDTO.getGeometryList().size() > 0) {
            geometryList.addAll(filterDTO.getGeometryList());
        }
        queryFilterDTO.setGeometryList(geometryList);
        queryFilterDTO.setRelation(filterDTO.getRelation() == null ? SpatialRelationType.Intersects : filterDTO.getRelation());
        queryFilterDTO.setCondition(ImageQueryFilterUtil.getImageQueryCondition(filterDTO));
        ImageSortFieldEnum sortField = ImageSortFieldEnum.getByValue(filterDTO.getOderFieldId());
        // sortType 0 sorts ascending, while null or any other value sorts descending. The column
        // name comes from the sort enum's desc text; for example, the product-time entry with
        // sortType 1 gives "<column> desc".
        String orderBy = String.format("%s %s", sortField.getDesc(), filterDTO.getSortType() != null && filterDTO.getSortType() == 0 ? "asc" : "desc");
        queryFilterDTO.setOrderBy(orderBy);
        ImageDatasetTypeEnum imageType = ImageDatasetTypeEnum.getByValue(filterDTO.getImageType());
        return query(queryFilterDTO, filterDTO.getThumbSize(), imageType);
    }

    /**
     * Fetches images by data id as one page sized to the id count. Because no image type is given,
     * query reads it from the f_image_type column of the first row.
     */
    @Override
    public ImageQueryResult queryByDataIds(List<String> dataIdArray, Integer size) {
        if (dataIdArray == null || dataIdArray.size() == 0) {
            throw new RuntimeException("请设置dataId！");
        }
        // Each id becomes an equality term and the terms are OR-ed, e.g. ids a and b give F_DATAID
        // = 'a' or F_DATAID = 'b'. Embedded quotes are doubled by escapeSqlValue.
        List<String> filters = ListUtil.convertAll(dataIdArray, f -> String.format("%s = '%s'", "F_DATAID", escapeSqlValue(f)));
        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        queryFilterDTO.setReturnCount(true);
        queryFilterDTO.setReturnGeometry(true);
        queryFilterDTO.setRows(dataIdArray.size());
        queryFilterDTO.setCondition(String.join(" or ", filters));
        return query(queryFilterDTO, size, null);
    }

    /**
     * Searches by data names listed in an uploaded Excel or text file, limited to one image type,
     * with the caller's paging and sort.
     */
    @Override
    public ImageQueryResult queryByName(Integer imageType, Integer oderFieldId, Integer sortType, MultipartFile file, Integer pageIndex, Integer rows, Integer thumbSize) {
        List<String> dataNames = readDataNameFromFile(file);
        List<String> filters = ListUtil.convertAll(dataNames, f -> String.format("%s = '%s'", "F_DATANAME", escapeSqlValue(f)));
        String condition = String.format("%s = %d", "f_image_type", imageType);
        if (StringUtil.isNotEmpty(condition)) {
            // The name terms are parenthesised so the type test applies to every name, e.g.
            // (F_DATANAME = 'x' or F_DATANAME = 'y') and f_image_type = 1.
            condition = String.format("(%s) and %s", String.join(" or ", filters), condition);
        } else {
            condition = String.join(" or ", filters);
        }
        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        queryFilterDTO.setReturnCount(true);
        queryFilterDTO.setReturnGeometry(true);
        queryFilterDTO.setRows(rows);
        queryFilterDTO.setPageIndex(pageIndex);
        queryFilterDTO.setCondition(condition);
        ImageSortFieldEnum sortField = ImageSortFieldEnum.getByValue(oderFieldId);
        String orderBy = String.format("%s %s", sortField.getDesc(), sortType != null && sortType == 0 ? "asc" : "desc");
        queryFilterDTO.setOrderBy(orderBy);
        ImageDatasetTypeEnum imageTypeEnum = ImageDatasetTypeEnum.getByValue(imageType);
        return query(queryFilterDTO, thumbSize, imageTypeEnum);
    }

    /**
     * Collects every matching data id, object id and the merged footprint for a geometry filter,
     * instead of one page of results. Counts are skipped and rows are fixed at 10000, because the
     * private queryDataIds pages until a page comes back short of that size.
     */
    @Override
    public ImageRangeDTO queryDataIds(ImageQueryFilterDTO filterDTO) {
        if (filterDTO.getImageType() == null || filterDTO.getImageType() == 0) {
            filterDTO.setImageType(ImageDatasetTypeEnum.OriginalImageDataset.getValue());
        }
        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        queryFilterDTO.setReturnCount(false);
        queryFilterDTO.setReturnGeometry(false);
        queryFilterDTO.setRows(10000);
        List<String> geometryList = new LinkedList<>();
        if (StringUtil.isNotEmpty(filterDTO.getGeometry())) {
            geometryList.add(filterDTO.getGeometry());
        }
        if (filterDTO.getGeometryList() != null && filterDTO.getGeometryList().size() > 0) {
            geometryList.addAll(filterDTO.getGeometryList());
        }
        queryFilterDTO.setGeometryList(geometryList);
        queryFilterDTO.setRelation(filterDTO.getRelation() == null ? SpatialRelationType.Intersects : filterDTO.getRelation());
        queryFilterDTO.setCondition(ImageQueryFilterUtil.getImageQueryCondition(filterDTO));
        ImageSortFieldEnum sortField = ImageSortFieldEnum.getByValue(filterDTO.getOderFieldId());
        String orderBy = String.format("%s %s", sortField.getDesc(), filterDTO.getSortType() != null && filterDTO.getSortType() == 0 ? "asc" : "desc");
        queryFilterDTO.setOrderBy(orderBy);
        return queryDataIds(queryFilterDTO, filterDTO.getImageType());
    }

    /**
     * Collects ids for the data names in an uploaded file. For original imagery the type is told
     * apart by a non-null f_sensor. For processed imagery f_sensor must be null or a plain number
     * matched by the regular expression, e.g. "12" or "0.5" pass and "ABC" does not. Other types
     * get no extra term.
     */
    @Override
    public ImageRangeDTO queryDataIdsByName(Integer imageType, MultipartFile file) {
        List<String> dataNames = readDataNameFromFile(file);
        List<String> filters = ListUtil.convertAll(dataNames, f -> String.format("%s = '%s'", "F_DATANAME", escapeSqlValue(f)));
        String condition = "";
        if (imageType == ImageDatasetTypeEnum.OriginalImageDataset.getValue()) {
            condition = String.format("(%s is not null)", "f_sensor");
        } else if (imageType == ImageDatasetTypeEnum.ProcessedImageDataset.getValue()) {
            condition = String.format("(%s is null or %s ~'^\\d+(\\.\\d+)?$')", "f_sensor", "f_sensor");
        }
        if (StringUtil.isNotEmpty(condition)) {
            condition = String.format("(%s) and %s", String.join(" or ", filters), condition);
        } else {
            condition = String.join(" or ", filters);
        }
        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        queryFilterDTO.setReturnCount(false);
        queryFilterDTO.setReturnGeometry(false);
        queryFilterDTO.setRows(10000);
        queryFilterDTO.setCondition(condition);
        return queryDataIds(queryFilterDTO, imageType);
    }

    @Override
    public List<ThumbDTO> queryThumb(List<String> dataIdArray, Integer size) {
        return thumbService.queryThumbs(dataIdArray, size);
    }

    /**
     * Builds the detail view for one image. It checks that the image dataset and the file record
     * exist, fetches the row by data id, and keeps only the fields that the datum type marks for
     * display. It then attaches a thumbnail when one is asked for, adds a readable size, and adds
     * render and object-id data that depend on the image type.
     */
    @Override
    public DataQueryResult imageDetail(String datasetId, String dataId, Integer size) {
        //查询影像数据集
        ImgDataset imgDataset = imageDatasetService.getImgDataset(datasetId);
        Assert.notNull(imgDataset, "未知的影像数据集！");
        //查询影像数据
        DmFileData fileData = fileDataService.getFileData(dataId);
        Assert.notNull(fileData, "未知的影像数据！");
        //查询数据集
        QueryFilterDTO filter = new QueryFilterDTO();
        filter.setReturnCount(true);
        filter.setReturnGeometry(true);
        filter.setCondition(String.format("%s = '%s'", "F_DATAID", escapeSqlValue(dataId)));
        DataQueryResult queryResult = dataSourceService.queryData(datasetId, filter);
        if (queryResult.getData() == null || queryResult.getData().size() == 0) {
            throw new RuntimeException("未查询到目标影像！");
        }
        //结果字段处理
        ImgDatumTypeDTO datumType = (ImgDatumTypeDTO) imgDatumTypeService.getDetail(imgDataset.getDatumTypeModelId());
        List<ReturnField> returnFields = new ArrayList<>();
        for (ReturnField returnField : queryResult.getFields()) {
            // Field names are matched case-insensitively against the datum type's field list;
            // fields it does not list are dropped.
            ImgDatumTypeFieldDTO field = ListUtil.find(datumType.getFields(), f -> f.getName().equalsIgnoreCase(returnField.getName()));
            if (field != null && field.getDisplay()) {
                returnFields.add(returnField);
            }
        }
        queryResult.setFields(returnFields);
        // A thumbnail is fetched only for sizes above 64 and is stored on the first row as base64
        // under F_THUMB.
        if (size > 64) {
            //查询缩略图
            ThumbDTO thumb = thumbService.queryThumb(dataId, size);
            if (thumb != null) {
                queryResult.getData().get(0).getAttributes().put("F_THUMB", thumb.getImageBase64());
            }
        }
        //dataSize字段处理
        ReturnField dataSizeField = ListUtil.find(queryResult.getFields(), f -> f.getName().equalsIgnoreCase("F_DATASIZE"));
        if (dataSizeField != null) {
            String originalFldName = dataSizeField.getName();
            dataSizeField.setName(dataSizeField.getName() + "_CONVERT");
            dataSizeField.setType(FieldType.String.getValue());
            for (FeatureResult featureResult : queryResult.getData()) {
                BigDecimal bigDecimal = new BigDecimal(featureResult.getAttributes().get(originalFldName) + "");
                String[] unit = new String[]{"B", "KB", "MB", "GB", "TB"};
                int index = 0;
                // Divides by 1024 while the value is strictly above 1024, rounding each step to 2
                // decimals half-up. For example, 1536000 becomes 1500.00 and then 1.46, giving
                // "1.46 MB"; exactly 1024 stays "1024 B".
                while (bigDecimal.compareTo(new BigDecimal(1024)) > 0) {
                    bigDecimal = bigDecimal.divide(new BigDecimal(1024), 2, RoundingMode.HALF_UP);
                    index++;
                }
                featureResult.getAttributes().put(dataSizeField.getName(), bigDecimal + " " + unit[index]);
            }
        }
        ImageDetailQueryResult imageDetailQueryResult = new ImageDetailQueryResult();
        // Copies the prepared result into the detail type so the type-specific branches below can
        // add render and object-id data.
        BeanUtils.copyProperties(queryResult, imageDetailQueryResult);

        if (datumType.getImageType() == ImageDatasetTypeEnum.OriginalImageDataset.getValue()) {
            //原始影像
            DatasetNameInfo geoDatasetNameInfo = new DatasetNameInfo(imgDataset.getGeoDatasetId());
            //镶嵌数据集直接作为快视图数据集
            String snapshotDatasetId;
            // For original imagery, a mosaic geo dataset is used as its own snapshot dataset; any
            // other dataset type has its snapshot dataset looked up. The object id comes from the
            // snapshot row that has the same data id, so the client can target that feature in the
            // snapshot render.
            if (geoDatasetNameInfo.getType() == DatasetTypeEnum.MosaicDataset.getValue()) {
                snapshotDatasetId = imgDataset.getGeoDatasetId();
            } else {
                snapshotDatasetId = imageDatasetService.getSnapshotDatasetId(imgDataset.getGeoDatasetId());
            }
            imageDetailQueryResult.setSnapshotRender(dataSourceManager.getDatasetRender(snapshotDatasetId));
            //查询快视图
            filter.setCondition(String.format("%s = '%s'", "F_DATAID", escapeSqlValue(dataId)));
            DataQueryResult snapshotResult = dataSourceService.queryData(snapshotDatasetId, filter);
            if (snapshotResult.getData() == null || snapshotResult.getData().size() == 0) {
                throw new RuntimeException("未查询到快视图");
            }
            String objectId = snapshotResult.getData().get(0).getObjectId().toString();
            imageDetailQueryResult.setObjectId(objectId);
        } else if (datumType.getImageType() == ImageDatasetTypeEnum.ProcessedImageDataset.getValue()) {
            // Processed imagery is rendered from its own geo dataset, and its object id comes from
            // the row already fetched.
            imageDetailQueryResult.setSnapshotRender(dataSourceManager.getDatasetRender(imgDataset.getGeoDatasetId()));
            imageDetailQueryResult.setObjectId(queryResult.getData().get(0).getObjectId().toString());
        } else if (datumType.getImageType() == ImageDatasetTypeEnum.ImageSampleImageDataset.getValue()) {
            // Sample datasets return a separate result type carrying one render per sub-dataset
            // key. Keys whose render is null are left out of the map.
            ImageSampleDetailQueryResult sampleDetail = new ImageSampleDetailQueryResult();
            BeanUtils.copyProperties(queryResult, sampleDetail);
            Map<String, DatasetRenderDTO> subDatasetRenderMap = new HashMap<>(0);
            for (String typeKey : imgDataset.getSubDatasetIds().keySet()) {
                DatasetRenderDTO render = dataSourceManager.getDatasetRender(imgDataset.getSubDatasetIds().get(typeKey));
                if (render != null) {
                    subDatasetRenderMap.put(typeKey, render);
                }
            }
            sampleDetail.setSubDatasetRenderMap(subDatasetRenderMap);
            return sampleDetail;
        } else if (datumType.getImageType() == ImageDatasetTypeEnum.TileSampleImageDataset.getValue()) {
            //TODO 切片样本
        }
        // Other image types return the copied result with no snapshot render and no object id set.
        return imageDetailQueryResult;
    }

    /**
     * Stores the export filter under a random 32-character hex key (a UUID without dashes) and
     * returns that key. Within three minutes the key can be passed to exportImageByPermit, so the
     * export can be started by a request that carries only the key.
     */
    @Override
    public String exportImagePermit(ImageExportFilterDTO filterDTO) {
        String permit = UUID.randomUUID().toString().replace("-", "");
        exportFilter.put(permit, filterDTO);
        return permit;
    }

    /**
     * Fetches the selected images from the business snapshot dataset, up to 10000 rows in one
     * page, and streams the chosen export to the current response.
     */
    @Override
    public void exportImage(ImageExportFilterDTO filterDTO) {
        List<String> dataIdArray = filterDTO.getDataIdArray();
        if (dataIdArray == null || dataIdArray.size() == 0) {
            throw new RuntimeException("请设置dataId！");
        }
        //导出方式
        ImageExportTypeEnum exportTypeEnum = ImageExportTypeEnum.getByValue(filterDTO.getExportType());
        //是否需要返回矢量
        boolean returnGeometry = exportTypeEnum == ImageExportTypeEnum.ExportImageShp || exportTypeEnum == ImageExportTypeEnum.ExportUnIntersectionBoundary;
        QueryFilterDTO filter = new QueryFilterDTO();
        filter.setReturnCount(false);
        filter.setReturnGeometry(returnGeometry);
        filter.setRows(10000);
        filter.setCondition(String.join(" or ", ListUtil.convertAll(dataIdArray, f -> String.format("%s = '%s'", "F_DATAID", escapeSqlValue(f)))));
        //查询结果
        DataQueryResult dataQueryResult = dataSourceService.queryData(imageDatasetService.getBusinessSnapshotDatasetId(), filter);
        if (dataQueryResult.getData() == null || dataQueryResult.getData().size() == 0) {
            throw new RuntimeException("无待下载数据！");
        }
        //影像类型
        Integer imageTypeInt = Integer.parseInt(dataQueryResult.getData().get(0).getAttributes().get("f_image_type").toString());
        ImageDatasetTypeEnum imageType = ImageDatasetTypeEnum.getByValue(imageTypeInt);
        //按导出方式导出
        switch (exportTypeEnum) {
            case ExportImageShp:
                //导出影像结合表shp
                exportImageQueryShp(dataQueryResult, imageType);
                break;
            case ExportImageSnapshot:
                //导出影像快视图
                exportImageSnapshot(dataQueryResult);
                break;
            case ExportExcel:
                //导出影像元数据excel
                exportImageExcel(dataQueryResult, imageType);
                break;
            case ExportUnIntersectionBoundary:
                //导出影像未覆盖范围
                exportImageUnIntersectionBoundary(dataQueryResult, filterDTO.getGeometry());
                break;
            default:
                break;
        }
    }

    /**
     * Runs the export stored under the permit. An unknown or expired permit raises an exception,
     * and a permit can be used again until it expires.
     */
    @Override
    public void exportImageByPermit(String permit) {
        ImageExportFilterDTO filterDTO = exportFilter.getIfPresent(permit);
        if (filterDTO == null) {
            throw new RuntimeException("无效的通行证！");
        }
        exportImage(filterDTO);
    }

    /**
     * Walks a satellite dictionary tree and maps each satellite code, and each alias listed in
     * that node's remark, to its path of group names. A node whose remark contains the satellite
     * marker and that has a parent ends the descent. Results are merged with putAll, so a later
     * entry for the same key replaces an earlier one.
     */
    @Override
    public Map<String, List<String>> getSatelliteGroup(DmDictValueDTO currentDictValue, DmDictValueDTO parentDictValue, List<String> groupNames) {
        Map<String, List<String>> groupMap = new HashMap<>(0);
        // Satellite node: its own code is appended to the inherited path, and the code and its
        // remark aliases all map to that path.
        if (StringUtil.isNotEmpty(currentDictValue.getRemark()) && currentDictValue.getRemark().contains("卫星") && parentDictValue != null) {
            List<String> copyGroupNames = new ArrayList<>(groupNames);
            copyGroupNames.add(currentDictValue.getCode());
            groupMap.put(currentDictValue.getCode(), copyGroupNames);
            groupMap.putAll(getFromRemark(currentDictValue, copyGroupNames));
            return groupMap;
        }
        // Leaf without the satellite marker: the parent is recorded instead. If the inherited path
        // has more than one entry its last name is replaced, otherwise the parent's code is
        // appended. For example, root > Optical(code OPT) > leaf gives OPT -> [Optical, OPT], and
        // each sibling leaf writes the same key again.
        if (currentDictValue.getChildren() == null || currentDictValue.getChildren().size() == 0) {
            if (parentDictValue != null) {
                List<String> copyGroupNames = new ArrayList<>(groupNames);
                if (groupNames.size() > 1) {
                    copyGroupNames.remove(groupNames.size() - 1);
                }
                copyGroupNames.add(parentDictValue.getCode());
                groupMap.put(parentDictValue.getCode(), copyGroupNames);
                if (StringUtil.isNotEmpty(parentDictValue.getRemark())) {
                    groupMap.putAll(getFromRemark(parentDictValue, copyGroupNames));
                }
            }
            return groupMap;
        }
        // Inner node: each child gets a copy of the path. The current node's name is appended only
        // when it has a parent, so the root's name never appears in a path.
        for (DmDictValueDTO child : currentDictValue.getChildren()) {
            List<String> copyGroupNames = new ArrayList<>(groupNames);
            if (parentDictValue != null) {
                copyGroupNames.add(currentDictValue.getName());
            }
            groupMap.putAll(getSatelliteGroup(child, currentDictValue, copyGroupNames));
        }
        return groupMap;
    }

    /**
     * Splits a remark into aliases, treating '|' and ',' alike, and maps each alias to the same
     * path list instance. For example, "卫星|A,B" yields A and B; the marker token itself is
     * skipped. Tokens are not trimmed, so "A, B" yields " B".
     */
    private Map<String, List<String>> getFromRemark(DmDictValueDTO dictValueDTO, List<String> groupNames) {
        Map<String, List<String>> groupMap = new HashMap<>(0);
        String remark = dictValueDTO.getRemark();
        if (remark.contains("|")) {
            remark = remark.replace("|", ",");
        }
        String[] aliasNames = remark.split(",");
        for (String aliasName : aliasNames) {
            if ("卫星".equals(aliasName)) {
                continue;
            }
            groupMap.put(aliasName, groupNames);
        }
        return groupMap;
    }

    /**
     * 转义查询条件中的字符串值（单引号加倍）
     */
    private static String escapeSqlValue(String value) {
        // A null value stays null. The callers' String.format then writes the text null between
        // the quotes, e.g. F_DATAID = 'null'.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 查询数据ID
     */
    private ImageRangeDTO queryDataIds(QueryFilterDTO queryFilterDTO, Integer imageType) {
        //是否需要返回矢量
        queryFilterDTO.setReturnGeometry(true);
        ImageRangeDTO imageRangeDTO = new ImageRangeDTO();
        long count = 10000L;
        int pageIndex = 0;
        List<String> dataIds = new ArrayList<>();
        List<String> objectIds = new ArrayList<>();
        List<String> satelliteArray = new ArrayList<>();
        IGeometry geometry = null;
        // For example, 23000 matches give pages of 10000, 10000 and 3000, and the short page stops
        // the loop. Exactly 20000 matches need a third query, which comes back empty and sets
        // count to 0.
        while (count == 10000L) {
            queryFilterDTO.setPageIndex(pageIndex);
            //查询结果
            DataQueryResult dataQueryResult = dataSourceService.queryData(imageDatasetService.getBusinessSnapshotDatasetId(), queryFilterDTO);
            if (dataQueryResult.getData() == null || dataQueryResult.getData().size() <= 0) {
                count = 0L;
                continue;
            }
            count = dataQueryResult.getData().size();
            pageIndex++;
            for (FeatureResult item : dataQueryResult.getData()) {
                dataIds.add(item.getAttributes().get("F_DATAID").toString());
                objectIds.add(item.getAttributes().get("objectid").toString());
                // Satellites are collected only for original imagery, one entry per row with ""
                // for a missing value, so indexes line up with dataIds.
                if (imageType == ImageDatasetTypeEnum.OriginalImageDataset.getValue()) {
                    Object satelliteObj = item.getAttributes().get("f_satellite");
                    satelliteArray.add(satelliteObj == null ? "" : satelliteObj.toString());
                }
                // Rows without geometry still add their ids but are left out of the union; if no
                // row has geometry, the merged WKT is null.
                if (item.getGeometry() == null) continue;
                if (geometry == null) {
                    geometry = GeometryFunc.createGeometry(item.getGeometry());
                } else {
                    geometry = geometry.union(GeometryFunc.createGeometry(item.getGeometry()));
                }
            }
        }
        imageRangeDTO.setDataIdArray(dataIds);
        imageRangeDTO.setObjectIdArray(objectIds);
        imageRangeDTO.setSatelliteArray(satelliteArray);
        // The snapshot render and the range render come from the business snapshot dataset and its
        // companion dataset, so the client can draw both layers next to the ids.
        imageRangeDTO.setSnapshotRender(dataSourceManager.getDatasetRender(imageDatasetService.getBusinessSnapshotDatasetId()));
        imageRangeDTO.setRangeRender(dataSourceManager.getDatasetRender(imageDatasetService.getBusinessSnapshotCatDatasetId()));
        imageRangeDTO.setMergeGeometry(geometry == null ? null : geometry.toWkt());
        return imageRangeDTO;
    }

    /**
     * 从文件中读取数据名称
     */
    private List<String> readDataNameFromFile(MultipartFile file) {
        if (file == null) {
            throw new RuntimeException("请指定数据名称文件！");
        }
        List<String> dataNames = new LinkedList<>();
        String fileName = file.getOriginalFilename();
        if (StringUtil.isEmptyOrWhiteSpace(fileName)) {
            throw new RuntimeException("未获取到数据名称文件的文件名！");
        }
        fileName = fileName.toLowerCase(Locale.ROOT);
        if (fileName.endsWith(".xls") || fileName.endsWith(".xlsx")) {
            try (InputStream fis = file.getInputStream()) {
                List<List<String>> excelContents = ExcelUtil.readExcelDataList(fis, null);
                if (excelContents.size() < 2) {
                    throw new RuntimeException("未从数据名称文件读取到有效的数据名称！");
                }
                //忽略标题行
                for (int i = 1; i < excelContents.size(); i++) {
                    dataNames.add(excelContents.get(i).get(0));
                }
            } catch (IOException e) {
                throw new RuntimeException("字段模板文件读取失败：" + e.getMessage(), e);
            }
        } else if (fileName.endsWith(".txt")) {
            List<String> lines = FileReadUtil.readFileLines(file);
            for (String line : lines) {
                String[] array = line.split(",");
                for (String item : array) {
                    if (StringUtil.isEmptyOrWhiteSpace(item)) {
                        continue;
                    }
                    String dataName = item.trim();
                    // A byte-order mark left at the start of the first name of a UTF-8 text file
                    // is stripped, so the first name still matches in the equality condition.
                    String utf_8_bom = "\uFEFF";
                    if (dataName.startsWith(utf_8_bom)) {
                        dataName = dataName.substring(1);
                    }
                    dataNames.add(dataName);
                }
            }
        }
        if (dataNames.size() == 0) {
            throw new RuntimeException("未从数据名称文件读取到有效的数据名称！");
        }
        return dataNames;
    }

    /**
     * 导出影像查询图层
     */
    private void exportImageQueryShp(DataQueryResult dataQueryResult, ImageDatasetTypeEnum imageType) {
        String id = UUID.randomUUID().toString();
        Path localPath = OutputPathConfig.getOutputPath().resolve(id);
        if (!localPath.toFile().exists()) {
            localPath.toFile().mkdirs();
        }

        IFeatureWorkspace targetWorkspace = null;
        IFeatureCursor insertCursor = null;
        String shpName = String.format("结合表_%s", DateUtil.format(new Date(), "yyyyMMddHHmmssSSS"));
        String targetShpFile = localPath.resolve(String.format("%s", shpName)).toString();
        try {
            targetWorkspace = WorkspaceUtil.createLocalFileGeodatabase(targetShpFile);
            //创建数据集
            IFields fields = new Fields();
            //创建主键字段
            fields.addField(FieldUtil.buildObjectIdField("objectid", "ObjectID"));
            List<ReturnField> returnFields = ImageQueryFilterUtil.getReturnFields(imageType);
            for (ReturnField returnField : returnFields) {
                String fldName = returnField.getName();
                // Names longer than 10 characters are cut to their first 9, e.g. f_product_time
                // becomes f_product. The value loop below applies the same cut, so each attribute
                // lands in the column created for it.
                if (returnField.getName().length() > 10) {
                    fldName = fldName.substring(0, 9);
                }
                fields.addField(new Field(fldName, returnField.getAlias(), FieldType.String, 500));
            }
            //创建空间字段
            fields.addField(FieldUtil.buildShapeField("shape", "ObjectID", GeometryType.Polygon, defaultCoordSchemeProperties.getSrid() == null ? 4490 : defaultCoordSchemeProperties.getSrid()));
            //创建要素类
            IFeatureClass featureClass = targetWorkspace.createFeatureClass(shpName, fields, FeatureType.Polygon, "shape", "");
            if (featureClass == null) {
                throw new RuntimeException("要素类创建失败！");
            }
            //创建空间索引
            featureClass.createSpatialIndex();
            //写入数据
            insertCursor = featureClass.insertFeature();
            // Attributes go through convertImageQueryResultAttributes, so the columns hold the
            // same derived values as the query results, such as the KB size and the readable size.
            for (FeatureResult item : dataQueryResult.getData()) {
                Map<String, Object> attributes = convertImageQueryResultAttributes(imageType, item);

                IFeature feature = featureClass.createFeature();
                IGeometry geometry = GeometryFunc.createGeometry(item.getGeometry());
                feature.setGeometry(geometry);
                for (String fldName : attributes.keySet()) {
                    if (fldName.length() > 10) {
                        feature.setValue(fldName.substring(0, 9), attributes.get(fldName));
                    } else {
                        feature.setValue(fldName, attributes.get(fldName));
                    }
                }
                insertCursor.insertFeature(feature);
            }
        } finally {
            if (insertCursor != null) {
                insertCursor.release();
            }
            if (targetWorkspace != null) {
                targetWorkspace.close();
            }
        }
        // 将shp压缩成zip文件
        String zipFile = localPath.resolve(shpName + ".zip").toString();
        ZipAndRarUtil.toZip(targetShpFile, zipFile, true);
        //下载文件
        DownloadUtil.downloadFile(localPath.resolve(shpName) + ".zip");
    }

    /**
     * 导出影像快视图
     */
    public void exportImageSnapshot(DataQueryResult dataQueryResult) {
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        HttpServletRequest request = servletRequestAttributes.getRequest();
        HttpServletResponse response = servletRequestAttributes.getResponse();
        String[] IE_BROWSERS = {"MSIE", "Trident", "Edge"};
        String zipFileName = String.format("快视图__%s.zip", DateUtil.format(new Date(), "yyyyMMddHHmmssSSS"));
        try {
            // 重置缓冲区
            response.resetBuffer();
            // 根据浏览器设置下载文件名
            String userAgent = request.getHeader("User-Agent");
            boolean isFindIEBrowser = userAgent != null && Arrays.stream(IE_BROWSERS).anyMatch(userAgent::contains);
            // Internet Explorer and Edge user agents get a URL-encoded file name. Other browsers
            // get the UTF-8 bytes carried as ISO-8859-1 characters, so the raw UTF-8 reaches the
            // header unchanged.
            if (isFindIEBrowser) {
                zipFileName = URLEncoder.encode(zipFileName, "UTF-8");
            } else {
                zipFileName = new String(zipFileName.getBytes("UTF-8"), "ISO-8859-1");
            }
            response.setHeader("Content-disposition", String.format("attachment; filename=\"%s\"", zipFileName));
            // Exposes Content-disposition to cross-origin callers so the browser side can read the
            // file name.
            response.setHeader("Access-Control-Expose-Headers", "Content-disposition");
            response.setContentType("application/x-download");
            response.setCharacterEncoding("UTF-8");

            //压缩zip输出流
            ZipOutputStream outputStream = new ZipOutputStream(new BufferedOutputStream(response.getOutputStream()));

            for (FeatureResult item : dataQueryResult.getData()) {
                // The urihash attribute is used as a local file path. A missing file, or an empty
                // parent folder, skips the image.
                String imagePath = item.getAttributes().get("urihash").toString();
                File imageFile = new File(imagePath);
                if (!imageFile.exists()) {
                    continue;
                }
                File[] files = imageFile.getParentFile().listFiles();
                if (files == null || files.length == 0) {
                    continue;
                }
                String imageFileName = FileUtil.getFileNameWithoutExtension(imagePath);
                //创建影像文件夹
                outputStream.putNextEntry(new ZipEntry(imageFileName + "/"));
                outputStream.closeEntry();
                for (File fileItem : files) {
                    FileInputStream fis = null;
                    try {
                        String fileItemName = FileUtil.getFileNameWithoutExtension(fileItem.getAbsolutePath());
                        // A sibling is included when its base name equals the image's base name,
                        // ignoring case, or starts with it. For example, for X1.tif the files
                        // X1.tif, X1.rpb and X1_browse.jpg are included and Y.tif is not.
                        if (imageFileName.equalsIgnoreCase(fileItemName) || fileItemName.startsWith(imageFileName)) {
                            outputStream.putNextEntry(new ZipEntry(imageFileName + "/" + fileItem.getName()));
                            fis = new FileInputStream(fileItem);
                            byte[] buffer = new byte[2048];
                            int hasRead;
                            while ((hasRead = fis.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, hasRead);
                            }
                            outputStream.closeEntry();
                        }
                    } catch (Exception e) {
                        log.error("快视图下载失败！" + fileItem.getAbsolutePath(), e);
                    } finally {
                        ObjectCloseUtil.close(fis);
                    }
                }
            }
            // Closing the zip stream writes the central directory; without it the download would
            // not be a readable zip.
            ObjectCloseUtil.close(outputStream);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 导出影像元数据excel
     */
    public void exportImageExcel(DataQueryResult dataQueryResult, ImageDatasetTypeEnum imageType) {
        List<List<Object>> datas = new ArrayList<>();
        List<ReturnField> returnFields = ImageQueryFilterUtil.getReturnFields(imageType);
        List<Object> title = new LinkedList<>();
        for (ReturnField returnField : returnFields) {
            title.add(returnField.getAlias());
        }
        datas.add(title);
        for (FeatureResult item : dataQueryResult.getData()) {
            Map<String, Object> attributes = convertImageQueryResultAttributes(imageType, item);
            List<Object> data = new LinkedList<>();
            for (ReturnField returnField : returnFields) {
                Object value = attributes.get(returnField.getName());
                // Dates are written as yyyy-MM-dd HH:mm:ss text; other values go in as they are.
                if (value instanceof Date) {
                    data.add(
                            DateUtil.format((Date) value, "yyyy-MM-dd HH:mm:ss"));
                } else {
                    data.add(value);
                }
            }
            datas.add(data);
        }
        //写入文件
        String fileName = String.format("元数据_%s.xls", DateUtil.format(new Date(), "yyyyMMddHHmmssSSS"));
        String path = Paths.get(UploadPathConfig.getUploadPath().toString(), fileName).toAbsolutePath().toString();
        ExcelUtil.writeExcel(datas, path);
        DownloadUtil.downloadFile(path);
    }

    /**
     * 导出影像未覆盖范围
     */
    private void exportImageUnIntersectionBoundary(DataQueryResult dataQueryResult, String geometryStr) {
        String id = UUID.randomUUID().toString();
        Path localPath = OutputPathConfig.getOutputPath().resolve(id);
        if (!localPath.toFile().exists()) {
            localPath.toFile().mkdirs();
        }
        // The output folder is created before this check, so a call without a geometry still
        // leaves an empty folder.
        if (StringUtil.isEmptyOrWhiteSpace(geometryStr)) {
            throw new RuntimeException("导出未覆盖范围需要传递 geometry 参数！");
        }

        IGeometry queryGeometry = GeometryFunc.createGeometry(geometryStr);
        IGeometry unionGeometry = null;
        for (FeatureResult item : dataQueryResult.getData()) {
            IGeometry geometry = GeometryFunc.createGeometry(item.getGeometry());
            if (unionGeometry == null) {
                unionGeometry = geometry.clone();
            } else {
                unionGeometry = unionGeometry.union(geometry);
            }
        }
        // For example, if the query square is half covered by images, the remainder is the other
        // half.
        IGeometry unIntersectionGeometry = queryGeometry.difference(unionGeometry);

        IFeatureWorkspace targetWorkspace = null;
        IFeatureCursor insertCursor = null;
        String shpName = String.format("未覆盖范围_%s", DateUtil.format(new Date(), "yyyyMMddHHmmssSSS"));
        String targetShpFile = localPath.resolve(String.format("%s", shpName)).toString();
        try {
            targetWorkspace = WorkspaceUtil.createLocalFileGeodatabase(targetShpFile);
            //创建数据集
            IFields fields = new Fields();
            //创建主键字段
            fields.addField(FieldUtil.buildObjectIdField("objectid", "ObjectID"));
            //创建空间字段
            fields.addField(FieldUtil.buildShapeField("shape", "ObjectID", GeometryType.Polygon, defaultCoordSchemeProperties.getSrid() == null ? 4490 : defaultCoordSchemeProperties.getSrid()));
            //创建要素类
            IFeatureClass featureClass = targetWorkspace.createFeatureClass(shpName, fields, FeatureType.Polygon, "shape", "");
            if (featureClass == null) {
                throw new RuntimeException("要素类创建失败！");
            }
            //创建空间索引
            featureClass.createSpatialIndex();
            //写入数据
            insertCursor = featureClass.insertFeature();
            // Exactly one feature is written, holding the whole uncovered geometry and no
            // attribute values.
            IFeature feature = featureClass.createFeature();
            feature.setGeometry(unIntersectionGeometry);
            insertCursor.insertFeature(feature);
        } finally {
            if (insertCursor != null) {
                insertCursor.release();
            }
            if (targetWorkspace != null) {
                targetWorkspace.close();
            }
        }
        // 将shp压缩成zip文件
        String zipFile = localPath.resolve(shpName + ".zip").toString();
        ZipAndRarUtil.toZip(targetShpFile, zipFile, true);
        //下载文件
        DownloadUtil.downloadFile(localPath.resolve(shpName) + ".zip");
    }

    /**
     * Runs one paged query against the business snapshot dataset and maps each row to an
     * ImageResult with ids, the recycled flag, converted attributes and geometry. It then attaches
     * thumbnails, both renders and the return fields of the image type.
     */
    @Override
    public ImageQueryResult query(QueryFilterDTO queryFilterDTO, Integer thumbSize, ImageDatasetTypeEnum imageType) {
        ImageQueryResult queryResult = new ImageQueryResult();
        //查询结果
        DataQueryResult dataQueryResult = dataSourceService.queryData(imageDatasetService.getBusinessSnapshotDatasetId(), queryFilterDTO);
        queryResult.setTotal(dataQueryResult.getTotal());
        queryResult.setData(new ArrayList<>());
        List<String> dataIds = new ArrayList<>();
        if (dataQueryResult.getData() != null && dataQueryResult.getData().size() > 0) {
            for (FeatureResult item : dataQueryResult.getData()) {
                ImageResult imageResult = new ImageResult();
                imageResult.setDatasetId(item.getAttributes().get("f_image_dataset_id").toString());
                imageResult.setDataId(item.getAttributes().get("F_DATAID").toString());
                imageResult.setObjectId(item.getAttributes().get("objectid").toString());
                // A category value of 99 marks the image as recycled; rows without the category
                // column are not recycled.
                if (item.getAttributes().containsKey("category")) {
                    imageResult.setRecycled(99 == Integer.parseInt(item.getAttributes().get("category").toString()));
                } else {
                    imageResult.setRecycled(false);
                }
                // When no type was passed in, it is read from the first row and then kept for all
                // later rows and for the field list set at the end.
                if (imageType == null) {
                    Integer imageTypeInt = Integer.parseInt(item.getAttributes().get("f_image_type").toString());
                    imageType = ImageDatasetTypeEnum.getByValue(imageTypeInt);
                }
                Map<String, Object> attributes = convertImageQueryResultAttributes(imageType, item);
                imageResult.setAttributes(attributes);
                imageResult.setGeometry(item.getGeometry());
                queryResult.getData().add(imageResult);
                dataIds.add(imageResult.getDataId());
            }
        }
        // Thumbnails are looked up in one batch for all data ids and matched back by data id. An
        // image without a thumbnail gets null, and a null or non-positive size skips the lookup.
        if (thumbSize != null && thumbSize > 0) {
            //查询缩略图
            List<ThumbDTO> thumbs = thumbService.queryThumbs(dataIds, thumbSize);
            queryResult.getData().forEach(item -> {
                ThumbDTO targetThumb = ListUtil.find(thumbs, f -> f.getDataId().equals(item.getDataId()));
                item.setThumbBase64(targetThumb == null ? null : targetThumb.getImageBase64());
            });
        }
        //渲染发布
        queryResult.setSnapshotRender(dataSourceManager.getDatasetRender(imageDatasetService.getBusinessSnapshotDatasetId()));
        queryResult.setRangeRender(dataSourceManager.getDatasetRender(imageDatasetService.getBusinessSnapshotCatDatasetId()));
        queryResult.setFields(ImageQueryFilterUtil.getReturnFields(imageType));
        return queryResult;
    }

    /**
     * Builds the attribute map the clients see. Original imagery keeps satellite, sensor, product
     * time and cloud. Processed imagery exposes product time as f_time and satellite as
     * f_classification. Every type gets resolution, size and name.
     */
    private Map<String, Object> convertImageQueryResultAttributes(ImageDatasetTypeEnum imageType, FeatureResult item) {
        Map<String, Object> attributes = new HashMap<>(0);
        if (imageType == ImageDatasetTypeEnum.OriginalImageDataset) {
            //原始影像
            attributes.put("f_satellite", item.getAttributes().get("f_satellite"));
            attributes.put("f_sensor", item.getAttributes().get("f_sensor"));
            attributes.put("f_product_time", item.getAttributes().get("f_product_time"));
            attributes.put("f_cloud", item.getAttributes().get("f_cloud"));
        } else if (imageType == ImageDatasetTypeEnum.ProcessedImageDataset) {
            //基础产品
            attributes.put("f_time", item.getAttributes().get("f_product_time"));
            attributes.put("f_classification", item.getAttributes().get("f_satellite"));
        }
        Double resolution = null;
        // An empty or missing resolution becomes null; any other value must parse as a double.
        if (item.getAttributes().containsKey("f_resolution")) {
            Object resolutionObj = item.getAttributes().get("f_resolution");
            if (resolutionObj != null && StringUtil.isNotEmpty(resolutionObj.toString())) {
                resolution = Double.parseDouble(resolutionObj.toString());
            }
        }
        attributes.put("f_resolution", resolution);
        // F_DATASIZE must be present and hold a whole byte count, since Long.parseLong reads it.
        BigDecimal bigDecimal = new BigDecimal(item.getAttributes().get("F_DATASIZE") + "");
        long dataSize = Long.parseLong(item.getAttributes().get("F_DATASIZE").toString());
        // F_DATASIZE is replaced by the size in KB, rounded to 2 decimals and stored as text, e.g.
        // 1536000 bytes becomes "1500.0".
        double size = NumberUtil.div(dataSize, 1024f, 2);
        attributes.put("F_DATASIZE", size + "");
        String[] unit = new String[]{"B", "KB", "MB", "GB", "TB"};
        int index = 0;
        // Same scaling as in imageDetail: 1536000 bytes becomes "1.46 MB", and a value of exactly
        // 1024 stays "1024 B".
        while (bigDecimal.compareTo(new BigDecimal(1024)) > 0) {
            bigDecimal = bigDecimal.divide(new BigDecimal(1024), 2, RoundingMode.HALF_UP);
            index++;
        }
        attributes.put("F_DATASIZE_CONVERT", bigDecimal + " " + unit[index]);
        attributes.put("F_DATANAME", item.getAttributes().get("F_DATANAME"));
        return attributes;
    }
}
