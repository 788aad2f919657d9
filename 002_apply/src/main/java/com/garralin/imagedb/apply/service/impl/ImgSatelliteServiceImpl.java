/*
 * Keeps a catalogue of satellite records through a DAO, covering keyword and list filtering,
 * validated add or update, JSON import and JSON download. It also stores satellite requirement
 * submissions as polygon features in one table of the system geodatabase, with methods to add,
 * update, page, list ids, delete and export them. The requirement methods other than
 * updateRequirement first call createSatelliteRequirement, which creates the table or adds a
 * missing status column, and records in an instance flag that the table exists. Queries share
 * buildQueryFilterDTO, which limits non-admin users to their own rows, and getReturnFields, which
 * defines the columns returned and exported. Other methods reproject geometries, write features to
 * a local file geodatabase, and match original image records to satellites by alias and time
 * window.
 */
package com.garralin.imagedb.apply.service.impl;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.gis.ShpfileUtil;
import com.garralin.adf.dms.common.gis.VectorDataTransfer;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.util.ZipAndRarUtil;
import com.garralin.adf.dms.config.properties.DefaultCoordSchemeProperties;
import com.garralin.adf.dms.datasource.dto.create.FeatureClassCreateDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DatasetInputExportService;
import com.garralin.adf.dms.datasource.service.FeatureClassService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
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
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.imagedb.apply.dao.ImgSatelliteDao;
import com.garralin.imagedb.apply.dto.satellite.FeatureExportDTO;
import com.garralin.imagedb.apply.dto.satellite.GeometryExportDTO;
import com.garralin.imagedb.apply.dto.satellite.GeometryProjectDTO;
import com.garralin.imagedb.apply.dto.satellite.SatelliteImageDataDTO;
import com.garralin.imagedb.apply.dto.satellite.SatelliteImageDataFilterDTO;
import com.garralin.imagedb.apply.dto.satellite.SatelliteImageDataResultDTO;
import com.garralin.imagedb.apply.dto.satellite.SatelliteRequirementDTO;
import com.garralin.imagedb.apply.dto.satellite.SatelliteRequirementEditDTO;
import com.garralin.imagedb.apply.entity.ImgSatellite;
import com.garralin.imagedb.apply.service.ImgSatelliteService;
import com.garralin.imagedb.apply.user.LoginUserInfoWithDep;
import com.garralin.imagedb.apply.user.UserInfoService;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dto.query.ImageQueryResult;
import com.garralin.imagedb.dataset.dto.query.ImageResult;
import com.garralin.imagedb.dataset.dto.query.TimeFilterDTO;
import com.garralin.imagedb.dataset.service.ImageQueryService;
import com.garralin.imagedb.dataset.util.ImageDateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * A Spring service bean, so one instance normally serves all calls and the isCreated flag below is
 * shared between them.
 */
@Service
public class ImgSatelliteServiceImpl implements ImgSatelliteService {
    private static final Logger log = LoggerFactory.getLogger(ImgSatelliteServiceImpl.class);
    @Resource
    private ImgSatelliteDao imgSatelliteDao;
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private FeatureClassService featureClassService;
    @Resource
    private UserInfoService userInfoService;

    @Resource
    private GeoDatabaseService geoDatabaseService;

    @Resource
    private DatasetInputExportService datasetInputExportService;

    @Resource
    private ImageQueryService imageQueryService;

    @Resource
    private DefaultCoordSchemeProperties defaultCoordSchemeProperties;

    /**
     * Name of the requirement feature class in the system geodatabase; every requirement method
     * opens or queries this table by this name.
     */
    private final String tableName = "tbimg_satellite_requirement";
    /**
     * Column names of the requirement table follow; createSatelliteRequirement uses them to build
     * the schema, and the insert, update, filter and export code use them to read and write
     * values, so renaming one here changes all of these together.
     */
    private final String filed_objectid = "objectid";
    private final String filed_satellite_id = "f_satellite_id";
    private final String filed_satellite_name = "f_satellite_name";
    private final String filed_enter_time = "f_enter_time";
    private final String filed_exit_time = "f_exit_time";
    private final String filed_xzqhmc = "f_xzqhmc";
    private final String filed_coverage = "f_coverage";
    private final String filed_requirement_time = "f_requirement_time";
    private final String filed_user_id = "f_user_id";
    private final String filed_user_name = "f_user_name";
    private final String filed_department = "f_department";
    private final String filed_planning_status = "f_planning_status";

    /**
     * Set to true only once a call to createSatelliteRequirement finds the table already present,
     * after which that method returns at once without opening the geodatabase.
     */
    private Boolean isCreated = false;

    /**
     * 查询所有卫星基础数据
     *
     * @param keyword                模糊查询关键词
     * @param resolutions            分辨率
     * @param countries              国别
     * @param types                  类型
     * @param is_initial_load        是否初始化加载
     * @param is_default_calculate   是否参与默认计算
     * @return 卫星列表
     */
    @Override
    public List<ImgSatellite> list(String keyword, String resolutions, String countries, String types,
                                   Integer is_initial_load, Integer is_default_calculate) {
        // Each comma-separated filter string is split into a list, and the list stays null when
        // the parameter is empty, so selectAll receives null rather than an empty list for an
        // unused filter.
        List<String> resolutionList = null;
        if(StringUtil.isNotEmpty(resolutions)){
            resolutionList = StringUtil.split(resolutions,",",f->f);
        }
        List<String> countryList = null;
        if(StringUtil.isNotEmpty(countries)){
            countryList = StringUtil.split(countries,",",f->f);
        }
        List<String> typeList = null;
        if(StringUtil.isNotEmpty(types)){
            typeList = StringUtil.split(types,",",f->f);
        }
        // The DAO applies the resolution, country, type and flag filters; the keyword is then
        // applied in memory to the rows it returns.
        List<ImgSatellite> list = imgSatelliteDao.selectAll(resolutionList, countryList, typeList,
                is_initial_load, is_default_calculate);

        //关键词筛选
        if (StringUtil.isNotEmpty(keyword)) {
            // Case-insensitive substring match on name, alias, NORAD number, country, type or
            // resolution; alias and NORAD number are null-checked, the other four are dereferenced
            // directly. For example, keyword "sat" keeps a record whose alias is "SAT-1" even if
            // its name does not match.
            list = ListUtil.findAll(list, f -> f.getName().toLowerCase().contains(keyword.toLowerCase())
                    || (f.getAlias() != null && f.getAlias().toLowerCase().contains(keyword.toLowerCase()))
                    || (f.getNorad_number() != null && f.getNorad_number().toLowerCase().contains(keyword.toLowerCase()))
                    || f.getCountry().toLowerCase().contains(keyword.toLowerCase())
                    || f.getType().toLowerCase().contains(keyword.toLowerCase())
                    || f.getResolution().toLowerCase().contains(keyword.toLowerCase())
            );
        }
        return list;
    }

    /**
     * 获取卫星基础数据详情
     *
     * @param id 卫星id
     * @return ImgSatellite
     */
    @Override
    public ImgSatellite getById(String id) {
        return imgSatelliteDao.selectByPrimaryKey(id);
    }

    /**
     * 根据卫星id列表查询列表
     *
     * @param ids 卫星id列表
     * @return 卫星列表
     */
    @Override
    public List<ImgSatellite> listByIds(List<String> ids) {
        return imgSatelliteDao.selectByIds(ids);
    }

    /**
     * 添加/编辑卫星
     *
     * @param satellite 卫星信息
     * @return 新增/编辑后的卫星id
     */
    @Override
    public String addOrUpdate(ImgSatellite satellite) {
        // Name, type, resolution, country, cloth width and both orbit lines (line1 and line2) are
        // required; any blank one aborts before the database is touched.
        if (StringUtil.isEmptyOrWhiteSpace(satellite.getName())) {
            throw new RuntimeException("卫星名称不能为空");
        }
        if (StringUtil.isEmptyOrWhiteSpace(satellite.getType())) {
            throw new RuntimeException("传感器类型不能为空");
        }
        if (StringUtil.isEmptyOrWhiteSpace(satellite.getResolution())) {
            throw new RuntimeException("分辨率不能为空");
        }
        if (StringUtil.isEmptyOrWhiteSpace(satellite.getCountry())) {
            throw new RuntimeException("国家不能为空");
        }
        if (satellite.getCloth_width() == null) {
            throw new RuntimeException("宽幅不能为空");
        }
        if(StringUtil.isEmptyOrWhiteSpace(satellite.getLine1())
                || StringUtil.isEmptyOrWhiteSpace(satellite.getLine2())){
            throw new RuntimeException("轨道数据不能为空");
        }
        // A missing initial-load flag defaults to ConstantsValue.FALSE_VALUE before either insert
        // or update.
        if(satellite.getIs_initial_load() == null){
            satellite.setIs_initial_load(ConstantsValue.FALSE_VALUE);
        }
        // A blank id means insert, and a non-blank id means update of an existing row.
        if (StringUtil.isEmptyOrWhiteSpace(satellite.getId())) {
            //新增
            List<ImgSatellite> sameNames = imgSatelliteDao.selectByName(satellite.getName());
            // Names must be unique on insert, so any existing row with the same name rejects the
            // new record.
            if (sameNames.size() > 0) {
                throw new RuntimeException("卫星名称已存在");
            } else {
                // New records go to the end of the sort order: an empty table gives 1, and a
                // current maximum of 7 gives 8.
                Integer maxOrder = imgSatelliteDao.queryMaxOrder();
                satellite.setOrder(maxOrder == null ? 1 : (maxOrder + 1));

                // The id is a random UUID with hyphens removed, which leaves 32 hex characters.
                satellite.setId(UUID.randomUUID().toString().replace("-", ""));
                imgSatelliteDao.insert(satellite);
            }
        } else {
            //更新
            ImgSatellite old = imgSatelliteDao.selectByPrimaryKey(satellite.getId());
            if (old == null) {
                throw new RuntimeException("卫星不存在");
            } else {
                // The duplicate-name check runs only when the name changes, so saving a record
                // under its own name does not collide with itself.
                if (!old.getName().equals(satellite.getName())) {
                    List<ImgSatellite> sameNames = imgSatelliteDao.selectByName(satellite.getName());
                    if (sameNames.size() > 0) {
                        throw new RuntimeException("卫星名称已存在");
                    }
                }
                imgSatelliteDao.updateByPrimaryKeySelective(satellite);
            }
        }

        return satellite.getId();
    }

    /**
     * 删除卫星
     *
     * @param id 卫星id
     */
    @Override
    public void delete(String id) {
        imgSatelliteDao.deleteByPrimaryKey(id);
    }

    /**
     * 导入卫星
     * @param file 卫星json
     * @return 卫星id
     */
    @Override
    public String importSatellite(MultipartFile file) {
        // Only files whose original name ends in ".json" are accepted; a null original filename
        // makes Objects.requireNonNull throw NullPointerException instead of this message.
        if (file == null || !Objects.requireNonNull(file.getOriginalFilename()).endsWith(".json")) {
            //判断file不为空
            throw new RuntimeException("文件格式有误");
        }
        InputStreamReader streamReader = null;
        BufferedReader bufferedReader = null;
        StringBuilder stringBuffer = new StringBuilder();
        String line = "";
        JSONObject jsonObject = null;
        try {
            // Content is read as UTF-8 and the lines are appended without separators, which JSON
            // parsing tolerates because line breaks are only whitespace there.
            streamReader = new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(streamReader);

            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }

            bufferedReader.close();
            streamReader.close();

            // An empty upload yields no object, and the resulting "empty" exception is caught
            // below and rethrown with the parse-error prefix.
            jsonObject = JSONObject.parseObject(stringBuffer.toString());
            if (jsonObject == null) {
                throw new RuntimeException("文件内容为空");
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException("文件解析异常！" + e.getMessage());

        } finally {
            //关闭流
            ObjectCloseUtil.close(streamReader, bufferedReader);
        }
        // The parsed object is re-serialised and bound to ImgSatellite, so only keys that match
        // entity properties carry over.
        ImgSatellite satellite = JSONObject.parseObject(jsonObject.toJSONString(), ImgSatellite.class);
        // Clearing the id forces addOrUpdate to take the insert path, so an import always creates
        // a new record and fails if the name already exists.
        satellite.setId(null);
        return addOrUpdate(satellite);
    }

    /**
     * 卫星导出
     * @param id 卫星id
     */
    @Override
    public void exportSatellite(String id) {
        ImgSatellite satellite = imgSatelliteDao.selectByPrimaryKey(id);
        if (satellite != null) {
            // The single entity is serialised as one JSON object and sent as a download named
            // after the satellite.
            String contents = JSONArray.toJSONString(satellite);
            String name = satellite.getName();
            // Whitespace is removed and then the characters < > : " / \ | ? * are stripped, so a
            // name such as "Sat A/1" becomes "SatA1.json".
            name = name.replaceAll("\\s*", "");
            name = name.replaceAll("[<>:\"/\\\\|?*]", "");
            DownloadUtil.downloadToFile(name + ".json", contents);
            return;
        }

        // An unknown id still produces a download: an empty file whose fixed name says the
        // satellite does not exist.
        DownloadUtil.downloadToFile("卫星不存在.json", "");
    }

    /**
     * 添加卫星提货信息
     * @param requirementList 卫星提货信息
     * @return 添加成功数
     */
    @Override
    public Integer addRequirement(List<SatelliteRequirementDTO> requirementList) {
        //登录用户信息
        LoginUserInfoWithDep userInfo = userInfoService.getUserInfo();
        // Ensures the table and its planning-status column exist before opening it for insert.
        createSatelliteRequirement();
        DatabaseDTO systemDataSource = dataSourceManager.getSystemDataSourceDetail();

        // One workspace and one insert cursor serve the whole batch; both are released in finally
        // even if a row fails.
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(systemDataSource);
        IFeatureCursor insertCursor = null;
        int count = 0;
        try {
            IFeatureClass featureClass = workspace.openFeatureClass(tableName);
            // Each row is created from the feature class, filled in, and then passed to this
            // cursor.
            insertCursor = featureClass.insertFeature();
            for (SatelliteRequirementDTO requirementDTO : requirementList) {
                IFeature feature = featureClass.createFeature();

                // The geometry is set only when a geometry string is given; otherwise the feature
                // is inserted without one.
                if (StringUtil.isNotEmpty(requirementDTO.getGeometry())) {
                    //转化为几何
                    feature.setGeometry(GeometryFunc.createGeometry(requirementDTO.getGeometry()));
                }
                //任务规划状态
                if(StringUtil.isEmptyOrWhiteSpace(requirementDTO.getPlanningStatus())){
                    // A blank planning status defaults to the "feasibility analysis in progress"
                    // text; the DTO itself is changed as well.
                    requirementDTO.setPlanningStatus("可行性分析中");
                }
                // Satellite, pass and coverage values come from the caller, while the submission
                // time, user id, user name and department are taken from the logged-in user and
                // the current clock.
                feature.setValue(filed_satellite_id, requirementDTO.getSatelliteId());
                feature.setValue(filed_satellite_name, requirementDTO.getSatelliteName());
                feature.setValue(filed_enter_time, requirementDTO.getEnterTime());
                feature.setValue(filed_exit_time, requirementDTO.getExitTime());
                feature.setValue(filed_xzqhmc, requirementDTO.getXzqhmc());
                feature.setValue(filed_coverage, requirementDTO.getCoverage());
                //需求提交时间
                feature.setValue(filed_requirement_time, new Date());
                //提交人员标识
                feature.setValue(filed_user_id, userInfo.getUserId());
                //提交人员
                feature.setValue(filed_user_name, userInfo.getUserName());
                //提交单位
                feature.setValue(filed_department, userInfo.getDepartment());
                feature.setValue(filed_planning_status, requirementDTO.getPlanningStatus());
                insertCursor.insertFeature(feature);
                count++;
            }

            // The count equals the number of DTOs inserted; an empty list inserts nothing and
            // returns 0, and an exception aborts before the count is returned.
            return count;
        } finally {
            if (insertCursor != null) {
                insertCursor.release();
            }
            if (workspace != null) {
                workspace.close();
            }
        }
    }

    /**
     * 需求提交编辑
     * @param requirementList 卫星提货信息
     * @return 编辑成功数量
     */
    @Override
    public Integer updateRequirement(List<SatelliteRequirementEditDTO> requirementList) {
        DatabaseDTO systemDataSource = dataSourceManager.getSystemDataSourceDetail();

        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(systemDataSource);
        IFeatureCursor updateCursor = null;
        // Edits are grouped by object id so each matched feature can find its edit; if an id
        // appears twice, only the first entry's status is applied.
        Map<String, List<SatelliteRequirementEditDTO>> map = requirementList.stream().collect(Collectors.groupingBy(SatelliteRequirementEditDTO::getObjectId));
        int count = 0;
        try {
            IFeatureClass featureClass = workspace.openFeatureClass(tableName);
            IQueryFilter queryFilter = new QueryFilter();
            // The filter lists every requested object id as a quoted literal, with single quotes
            // doubled, for example objectid in ('12','15').
            queryFilter.setWhereClause(filed_objectid +" in ("+requirementList.stream().map(f -> "'" + f.getObjectId().replace("'", "''") + "'").collect(Collectors.joining(",")) +")");
            updateCursor = featureClass.updateFeature(queryFilter);
            IFeature feature = null;
            // Only the planning status is changed on each matched feature; every other column is
            // left as stored.
            while ((feature = updateCursor.nextFeature()) != null) {
                // The feature's object id is converted with toString so it matches the string keys
                // of the grouping map.
                List<SatelliteRequirementEditDTO> requirementDTOList = map.get(feature.getObjectId().toString());
                feature.setValue(filed_planning_status, requirementDTOList.get(0).getPlanningStatus());

                updateCursor.updateFeature(feature);
                count++;
            }

            // Returns the number of features the cursor matched and updated, which can be lower
            // than the list size when ids do not exist.
            return count;
        } finally {
            if (updateCursor != null) {
                updateCursor.release();
            }
            if (workspace != null) {
                workspace.close();
            }
        }
    }

    /**
     * 卫星提货信息查询
     * @param pageIndex 结果页码
     * @param rows 每页结果数量
     * @param requirementStartTime 提交开始时间
     * @param requirementEndTime 提交结束时间
     * @return 结果集合
     */
    @Override
    public DataQueryResult queryRequirement(Integer pageIndex, Integer rows,  Date requirementStartTime, Date requirementEndTime) {
        // The table is ensured first so the query does not fail on a fresh database.
        createSatelliteRequirement();
        // The shared filter adds the optional time window and the per-user restriction; paging and
        // sort order are then set on top of it.
        QueryFilterDTO queryFilterDTO = buildQueryFilterDTO(requirementStartTime, requirementEndTime);

        queryFilterDTO.setPageIndex(pageIndex);
        queryFilterDTO.setRows(rows);
        // Newest submissions come first.
        queryFilterDTO.setOrderBy(filed_requirement_time + " desc");


        DatabaseDTO systemDataSource = dataSourceManager.getSystemDataSourceDetail();
        // Runs the query through the generic geodatabase service using the system data source key.
        DataQueryResult dataQueryResult = geoDatabaseService.queryGeoDataset(systemDataSource.getKey(), tableName, queryFilterDTO);

        // Replaces the field list in the result with the fixed display columns and their labels
        // from getReturnFields.
        dataQueryResult.setFields(getReturnFields());
        return dataQueryResult;
    }

    /**
     * 卫星提货信息查询
     * @param requirementStartTime 提交开始时间
     * @param requirementEndTime 提交结束时间
     * @return 结果集合
     */
    @Override
    public List<String> queryRequirementIds(Date requirementStartTime, Date requirementEndTime) {
        createSatelliteRequirement();
        QueryFilterDTO queryFilterDTO = buildQueryFilterDTO(requirementStartTime, requirementEndTime);

        // Pages of 10000 object ids are fetched until a page is empty or holds fewer than 10000.
        // For example, 25000 matches read pages 0, 1 and 2 with 10000, 10000 and 5000 rows, and
        // the loop ends after page 2.
        long count = 10000;
        int pageIndex = 0;
        List<String> ids = new ArrayList<>();
        queryFilterDTO.setPageIndex(pageIndex);
        queryFilterDTO.setRows(10000);

        // The row count and geometry are turned off and only objectid is requested, since just the
        // ids are collected.
        queryFilterDTO.setReturnCount(false);
        queryFilterDTO.setReturnGeometry(false);
        queryFilterDTO.setFields(filed_objectid);

        DatabaseDTO systemDataSource = dataSourceManager.getSystemDataSourceDetail();
        while (count == 10000) {
            queryFilterDTO.setPageIndex(pageIndex);
            DataQueryResult dataQueryResult = geoDatabaseService.queryGeoDataset(systemDataSource.getKey(), tableName, queryFilterDTO);
            // A full page keeps count at 10000 and advances the page, while an empty page sets
            // count to 0 and stops the loop.
            if (dataQueryResult.getData() != null && dataQueryResult.getData().size() > 0) {
                count = dataQueryResult.getData().size();
                pageIndex++;
                for (FeatureResult item : dataQueryResult.getData()) {
                    ids.add(item.getObjectId().toString());
                }
            } else {
                count = 0;
            }
        }

        return ids;
    }

    /**
     * 导出卫星提货信息
     * @param ids 导出objectid集合
     */
    @Override
    public void exportRequirementShp(List<String> ids) {
        // An empty or null id list returns without creating any files or starting a download.
        if (ids == null || ids.size() == 0) return;
        createSatelliteRequirement();

        // Each export gets its own random folder under the output path so that concurrent exports
        // do not share files.
        String uuid = UUID.randomUUID().toString();
        Path localPath = OutputPathConfig.getOutputPath().resolve(uuid);

        if (!localPath.toFile().exists()) {
            localPath.toFile().mkdirs();
        }

        DatabaseDTO systemDataSource = dataSourceManager.getSystemDataSourceDetail();
        //参数定义
        IFeatureWorkspace srcWorkspace = null;
        IFeatureWorkspace targetWorkspace = null;

        //产生shp名称
        String shpName = String.format("requirement_%s", DateUtil.format(new Date(), "yyyyMMddHHmmssSSS"));
        // The file geodatabase is created at this path inside the export folder, and the zip is
        // written next to it.
        String targetShpFile = localPath.resolve(String.format("%s", shpName)).toString();
        try {
            //原始库
            srcWorkspace = GeoDatabaseUtil.openGeoDatabase(systemDataSource);
            IFeatureClass srcFc = srcWorkspace.openFeatureClass(tableName);

            //目标库
            targetWorkspace = WorkspaceUtil.createLocalFileGeodatabase(targetShpFile);
            // The output schema has an object id field, one 500-character String field per display
            // column, and a polygon shape field; date columns are also declared as String here.
            IFields fields = new Fields();
            fields.addField(FieldUtil.buildObjectIdField(filed_objectid, "ObjectID"));

            //输出属性字段
            List<ReturnField> returnFields = getReturnFields();
            // Maps each source column name to its possibly shortened output name so the transfer
            // can put values into the right field.
            Map<String, String> fieldMap = new HashMap<>(0);
            for (ReturnField returnField : returnFields) {
                String fldName = returnField.getName();
                // Names longer than 10 characters are cut to their first 9, for example
                // f_requirement_time becomes f_require and f_planning_status becomes f_plannin;
                // names of 10 or fewer, such as f_coverage, stay unchanged.
                if (returnField.getName().length() > 10) {
                    fldName = fldName.substring(0,9);
                }
                // The display label from getReturnFields is kept as the field alias, so the full
                // meaning survives truncation.
                fields.addField(new Field(fldName, returnField.getAlias(), FieldType.String, 500));
                fieldMap.put(returnField.getName(),fldName);
            }

            //几何字段
            fields.addField(FieldUtil.buildShapeField("shape", "ObjectID", GeometryType.Polygon, defaultCoordSchemeProperties.getSrid()==null?4490:defaultCoordSchemeProperties.getSrid()));

            //创建要素类
            IFeatureClass targetFc = targetWorkspace.createFeatureClass(shpName, fields, FeatureType.Polygon, "shape", "");
            // A null feature class stops the export before any copy is attempted.
            if (targetFc == null) {
                throw new RuntimeException("要素类创建失败！");
            }
            // The spatial index is built on the new class before data is copied into it.
            targetFc.createSpatialIndex();

            //拷贝数据
            VectorDataTransfer vectorDataTransfer = new VectorDataTransfer();
            // The transfer is given the error-continue flag and the column name map; the copy
            // itself runs after the filter below is built.
            vectorDataTransfer.setIsErrorContinue(true);
            vectorDataTransfer.setFieldMap(fieldMap);

            IQueryFilter srcFilter = new QueryFilter();
            // Selects the chosen features with one equality per id joined by "or", with quotes
            // doubled, for example objectid = '3' or objectid = '9'.
            List<String> filters = ListUtil.convertAll(ids, id -> String.format("%s = '%s'", filed_objectid, String.valueOf(id).replace("'", "''")));
            srcFilter.setWhereClause(StringUtil.join(" or ", filters));
            vectorDataTransfer.copyFeature(srcFc, targetFc, srcFilter);

        } finally {
            // Both workspaces are closed before the zip step below runs, so the output is packed
            // only after the geodatabase has been closed.
            if (srcWorkspace != null) {
                srcWorkspace.close();
            }

            if (targetWorkspace != null) {
                targetWorkspace.close();
            }
        }

        String zipFile = localPath.resolve(shpName+".zip").toString();
        // Packs the export output into requirement_<timestamp>.zip inside the same folder, and the
        // zip is then sent as the download.
        ZipAndRarUtil.toZip(targetShpFile, zipFile, true);
        DownloadUtil.downloadFile(localPath.resolve(shpName)+".zip");
    }

    /**
     * 根据objectid删除对应的卫星提货记录
     * @param ids objectid集合
     * @return 删除成功数
     */
    @Override
    public long deleteByIds(List<String> ids) {
        // An empty or null id list returns 0 without opening the geodatabase.
        if (ids == null || ids.size() == 0) return 0;
        createSatelliteRequirement();

        DatabaseDTO systemDataSource = dataSourceManager.getSystemDataSourceDetail();

        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(systemDataSource);
        try {
            IFeatureClass featureClass = workspace.openFeatureClass(tableName);
            IQueryFilter srcFilter = new QueryFilter();
            List<String> filters = ListUtil.convertAll(ids, id -> String.format("%s = '%s'", filed_objectid, String.valueOf(id).replace("'", "''")));
            srcFilter.setWhereClause(StringUtil.join(" or ", filters));
            // Returns the count reported by deleteFeature; ids that match no row add nothing to
            // it.
            return featureClass.deleteFeature(srcFilter);

        } finally {
            if (workspace != null) {
                workspace.close();
            }
        }
    }


    /**
     * 几何坐标系转换
     * @param projectParam 参数
     * @return 转换结果
     */
    @Override
    public String projectGeometry(GeometryProjectDTO projectParam) {
        // A geometry that cannot be created from the input string is rejected with an exception
        // instead of being projected.
        IGeometry geometry = GeometryFunc.createGeometry(projectParam.getGeometry());
        if (geometry != null) {
            ISpatialReferenceSystem srcSystem = SpatialReferenceSystemFunc.createSpatialReference(projectParam.getSrcSrid());
            ISpatialReferenceSystem tarSystem = SpatialReferenceSystemFunc.createSpatialReference(projectParam.getDstSrid());
            // Projects a copy from the source SRID to the destination SRID and returns it as WKT.
            return geometry.projectToCopy(srcSystem, tarSystem).toWkt();
        } else {
            throw new RuntimeException("请传入正确的几何对象！");
        }
    }

    /**
     * 要素导出
     * @param geometryExport 导出参数
     * @return 导出文件id
     */
    @Override
    public String exportShpFile(GeometryExportDTO geometryExport) {
        //获取坐标系
        ISpatialReferenceSystem srcSrs = SpatialReferenceSystemFunc.createSpatialReference(geometryExport.getSrcSrid());
        // Both spatial references are built once and reused for every feature in the export.
        ISpatialReferenceSystem targetSrs = SpatialReferenceSystemFunc.createSpatialReference(geometryExport.getTargetSrid());

        //创建shp
        String tempId = "geometry_out_" + UUID.randomUUID();
        // Output goes to a new folder named geometry_out_<uuid> under the output path, and that
        // folder name is returned as the export id.
        Path outputPath = OutputPathConfig.getOutputPath();

        outputPath = outputPath.resolve(tempId);

        File file = outputPath.toFile();

        String outputName = geometryExport.getOutputName();
        // The feature type code chooses both the shape field type and the feature class type; if
        // getByValue yields null, the switch below throws NullPointerException.
        FeatureType featureType = FeatureType.getByValue(geometryExport.getFeatureType());
        // The workspace is created before the try block, and only the cursor and this workspace
        // are released in finally.
        IFeatureWorkspace workspace = WorkspaceUtil.createLocalFileGeodatabase(file.getAbsolutePath());

        IFeatureClass featureClass = null;
        IFeatureCursor featureCursor = null;
        try {
            IFields fields = new Fields();
            fields.addField(FieldUtil.buildObjectIdField("objectid", "objectid"));
            // Point, Polyline and Polygon each get a shape field in the target SRID; any other
            // type gets no shape field.
            switch (featureType) {
                case Point:
                    fields.addField(FieldUtil.buildShapeField("shape", "shape", GeometryType.Point, geometryExport.getTargetSrid()));
                    break;
                case Polyline:
                    fields.addField(FieldUtil.buildShapeField("shape", "shape", GeometryType.Polyline, geometryExport.getTargetSrid()));
                    break;
                case Polygon:
                    fields.addField(FieldUtil.buildShapeField("shape", "shape", GeometryType.Polygon, geometryExport.getTargetSrid()));
                    break;
                default:
                    break;
            }

            // Truncated field names are used as the column names and the original names as
            // aliases, and the same map translates property keys when values are written.
            Map<String, String> fieldsMap = ShpfileUtil.fieldNameTruncate(geometryExport.getFieldNameList());
            for (String fieldName : fieldsMap.keySet()) {
                fields.addField(new Field(fieldsMap.get(fieldName), fieldName, FieldType.String, 500));
            }

            // The class name comes from the caller's output name, and "shape" is given as the
            // geometry field name.
            featureClass = workspace.createFeatureClass(outputName, fields, featureType, "shape", null);
            featureCursor = featureClass.insertFeature();
            for (FeatureExportDTO item : geometryExport.getFeatures()) {
                IGeometry geometry = GeometryFunc.createGeometry(item.getGeometry());
                // A feature whose geometry cannot be created aborts the whole export with an
                // exception.
                if (geometry == null) {
                    throw new RuntimeException("几何图形不正确");
                }
                // A feature whose projection yields null is skipped, not inserted.
                geometry = geometry.projectToCopy(srcSrs, targetSrs);
                if (geometry == null) {
                    continue;
                }
                IFeature feature = featureClass.createFeature();
                feature.setGeometry(geometry);

                // Each property is written to its truncated column name found through fieldsMap.
                for (String fieldName : item.getProperties().keySet()) {
                    feature.setValue(fieldsMap.get(fieldName), item.getProperties().get(fieldName));
                }

                featureCursor.insertFeature(feature);
            }
        } finally {
            if (featureCursor != null) {
                featureCursor.release();
            }

            if (workspace != null) {
                workspace.close();
            }
        }

        // Returns the folder name rather than a full path; callers use it to find the export.
        return tempId;
    }

    /**
     * 按卫星及时间范围查询原始影像数据
     * @param satellites 卫星查询条件
     * @return 按卫星分组的影像数据
     */
    @Override
    public List<SatelliteImageDataResultDTO> queryImageData(List<SatelliteImageDataFilterDTO> satellites) {
        // No filters or no matching satellites give an empty list without querying images.
        if(satellites == null || satellites.size()==0){
            return new ArrayList<>();
        }
        // When one satellite id has several filters, only its first time window is used below.
        Map<String, List<SatelliteImageDataFilterDTO>> satelliteGroup = satellites.stream().collect(Collectors.groupingBy(SatelliteImageDataFilterDTO::getSatelliteId));

        List<SatelliteImageDataDTO> imageDataList = new ArrayList<>();
        // Every satellite id from the request is loaded in one DAO call.
        List<ImgSatellite> list = imgSatelliteDao.selectByIds(ListUtil.convertAll(satellites,SatelliteImageDataFilterDTO::getSatelliteId));
        if(list == null || list.size() == 0){
            return new ArrayList<>();
        }
        List<String> conditions = new ArrayList<>();
        for (ImgSatellite imgSatellite : list) {

            // Each loaded satellite is matched back to its request by id to get its time window.
            SatelliteImageDataFilterDTO dataFilterDTO = satelliteGroup.get(imgSatellite.getId()).get(0);
            List<TimeFilterDTO> timeArray = new ArrayList<>();
            TimeFilterDTO timeFilterDTO = new TimeFilterDTO();

            timeFilterDTO.setStartTime(dataFilterDTO.getStartTime());
            timeFilterDTO.setEndTime(dataFilterDTO.getEndTime());
            timeArray.add(timeFilterDTO);

            // Builds the time condition on the image product time column from this satellite's
            // start and end.
            List<String> timeFilters = ImageDateUtil.convertTimeFilters(timeArray, "f_product_time");
            // One clause per satellite matches its alias and time window; the clauses are joined
            // with "or". A null alias becomes the text "null" here through String.valueOf, the
            // same key used in the alias map below.
            conditions.add(String.format("(%s = '%s' and %s)","f_satellite",String.valueOf(imgSatellite.getAlias()).replace("'", "''"), timeFilters.get(0)));
        }

        // Groups satellites by alias because image records carry only the alias, so an image is
        // credited to every satellite that shares it.
        Map<String, List<ImgSatellite>> map = list.stream().collect(Collectors.groupingBy(f -> String.valueOf(f.getAlias())));

        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        queryFilterDTO.setCondition(StringUtil.join(" or ", conditions));

        queryFilterDTO.setPageIndex(0);
        // Only the first page of up to 10000 original images is read, without geometry.
        queryFilterDTO.setRows(10000);
        queryFilterDTO.setReturnGeometry(false);

        ImageQueryResult imageQueryResult = imageQueryService.query(queryFilterDTO, 0, ImageDatasetTypeEnum.OriginalImageDataset);

        if(imageQueryResult.getData()!=null && imageQueryResult.getData().size()>0){

            for (ImageResult imageResult : imageQueryResult.getData()) {
                // The satellite alias and data name are read from image attributes by exact column
                // name.
                String satelliteName = imageResult.getAttributes().get("f_satellite").toString();
                String dataId = imageResult.getDataId();
                String dataName = imageResult.getAttributes().get("F_DATANAME").toString();
                List<ImgSatellite> satelliteList = map.get(satelliteName);

                // Each matching satellite gets its own entry holding the image's id and name.
                for(ImgSatellite satellite: satelliteList){
                    SatelliteImageDataDTO imageDataDTO = new SatelliteImageDataDTO();
                    imageDataDTO.setSatelliteId(satellite.getId());
                    imageDataDTO.setImageDataName(dataName);
                    imageDataDTO.setDataId(dataId);
                    imageDataList.add(imageDataDTO);
                }
            }
        }

        // Results are grouped per satellite id, and satellites with no matching images are left
        // out; the order of groups follows the HashMap.
        if(imageDataList.size() > 0){
            List<SatelliteImageDataResultDTO> results = new ArrayList<>();
            Map<String, List<SatelliteImageDataDTO>> dataMap = imageDataList.stream().collect(Collectors.groupingBy(SatelliteImageDataDTO::getSatelliteId));
            for (String satelliteId : dataMap.keySet()) {

                List<SatelliteImageDataDTO> dataList = dataMap.get(satelliteId);
                SatelliteImageDataResultDTO result = new SatelliteImageDataResultDTO();
                result.setSatelliteId(satelliteId);
                result.setDataList(dataList);
                results.add(result);
            }

            return results;
        }

        return  new ArrayList<>();
    }


    /**
     * 检测卫星提货要素类
     */
    private void createSatelliteRequirement() {
        // After the first call that finds the table, later calls return here without opening the
        // geodatabase.
        if (isCreated) return;
        DatabaseDTO systemDataSource = dataSourceManager.getSystemDataSourceDetail();

        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(systemDataSource);

        try {
            // A newly created table leaves the flag false, so the next call checks again, finds
            // the table and runs the column check before setting the flag.
            isCreated = workspace.datasetExist(tableName);
            //如果要素类不存在创建要素类
            if (!isCreated) {
                // The create request uses the system data source key and a polygon feature type;
                // the SRID is taken from configuration, with 4490 used when none is set.
                String dsKey = dataSourceManager.getSystemDataSourceDetail().getKey();
                FeatureClassCreateDTO createDTO = new FeatureClassCreateDTO();
                createDTO.setName(tableName);
                createDTO.setAliasName(tableName);
                createDTO.setDsKey(dsKey);
                createDTO.setFeatureType(FeatureType.Polygon.getValue());
                int srid = defaultCoordSchemeProperties.getSrid()==null?4490:defaultCoordSchemeProperties.getSrid();
                createDTO.setSrid(srid);

                List<FieldDTO> fields = new ArrayList<>();


                // Eleven business columns are defined: ids and names as 32- or 255-character
                // strings, and the pass and submission times as DateTime.
                fields.add(FieldUtil.convertField(new Field(filed_satellite_id, "卫星标识", FieldType.String, 32)));
                fields.add(FieldUtil.convertField(new Field(filed_satellite_name, "卫星", FieldType.String, 255)));
                fields.add(FieldUtil.convertField(new Field(filed_enter_time, "入境时间", FieldType.DateTime)));
                fields.add(FieldUtil.convertField(new Field(filed_exit_time, "出境时间", FieldType.DateTime)));
                fields.add(FieldUtil.convertField(new Field(filed_xzqhmc, "过境政区", FieldType.String, 255)));
                fields.add(FieldUtil.convertField(new Field(filed_coverage, "覆盖率", FieldType.String, 255)));
                fields.add(FieldUtil.convertField(new Field(filed_requirement_time, "需求提交时间", FieldType.DateTime)));
                fields.add(FieldUtil.convertField(new Field(filed_user_id, "提交人员标识", FieldType.String, 255)));
                fields.add(FieldUtil.convertField(new Field(filed_user_name, "提交人员", FieldType.String, 255)));
                fields.add(FieldUtil.convertField(new Field(filed_department, "提交单位", FieldType.String, 255)));
                fields.add(FieldUtil.convertField(new Field(filed_planning_status, "任务规划状态", FieldType.String, 255)));
                createDTO.setFields(fields);

                // Creation goes through the feature class service rather than the open workspace.
                featureClassService.createFeatureClass(createDTO);
                log.debug("创建业务要素类：" + tableName);
            } else {
                //检测字段是否存在，如果不存在则增加
                IFeatureClass featureClass = workspace.openFeatureClass(tableName);
                // Older tables that lack the planning-status column get it added, so the insert,
                // update and query code can rely on it.
                if(featureClass.getFields().findFieldIndex(filed_planning_status) < 0){
                    featureClass.addField(new Field(filed_planning_status, "任务规划状态", FieldType.String, 255));
                }
            }
        } finally {
            if (workspace != null) {
                workspace.close();
            }
        }
    }

    /**
     * 构造查询参数
     *
     * @param requirementStartTime 提交开始时间
     * @param requirementEndTime   提交结束时间
     * @return QueryFilterDTO
     */
    private QueryFilterDTO buildQueryFilterDTO( Date requirementStartTime, Date requirementEndTime) {
        // The current user is read once and used for the ownership check below.
        LoginUserInfoWithDep userInfo = userInfoService.getUserInfo();

        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        queryFilterDTO.setReturnCount(true);
        queryFilterDTO.setReturnGeometry(false);

        // The time condition is added only when both dates are given; a single date is ignored.
        if(requirementStartTime!=null && requirementEndTime!=null){
            List<TimeFilterDTO> timeArray = new ArrayList<>();
            TimeFilterDTO timeFilterDTO = new TimeFilterDTO();
            timeFilterDTO.setStartTime(requirementStartTime);
            timeFilterDTO.setEndTime(requirementEndTime);
            timeArray.add(timeFilterDTO);

            List<String> timeFilters = ImageDateUtil.convertTimeFilters(timeArray, filed_requirement_time);
            queryFilterDTO.setCondition(timeFilters.get(0));
        }

        // Admin or approver users see all rows, while other users are limited to rows with their
        // own user id.
        if(!userInfoService.isAdminOrApprove(userInfo)){
            if(StringUtil.isNotEmpty(queryFilterDTO.getCondition())){
                // An existing time condition is wrapped in parentheses and ANDed with the user
                // filter, giving f_user_id = '<id>' and (<time condition>).
                queryFilterDTO.setCondition(String.format(" %s = '%s' and (%s)",filed_user_id,userInfo.getUserId(),queryFilterDTO.getCondition()));
            }else{
                queryFilterDTO.setCondition(String.format("%s = '%s'",filed_user_id,userInfo.getUserId()));
            }
        }
        return queryFilterDTO;
    }

    /**
     * Nine display columns in a fixed order: satellite name, entry and exit times, region,
     * coverage, submission time, user name, department and status. This order sets both the query
     * result fields and the export's column order, and the satellite id and user id are not
     * included.
     */
    private List<ReturnField> getReturnFields() {
        List<ReturnField> list = new ArrayList<>();

        list.add(new ReturnField(filed_satellite_name, "卫星", Integer.valueOf(FieldType.String.getValue())));
        list.add(new ReturnField(filed_enter_time, "入境时间", Integer.valueOf(FieldType.DateTime.getValue())));
        list.add(new ReturnField(filed_exit_time, "出境时间", Integer.valueOf(FieldType.DateTime.getValue())));
        list.add(new ReturnField(filed_xzqhmc, "过境政区", Integer.valueOf(FieldType.String.getValue())));
        list.add(new ReturnField(filed_coverage, "覆盖率", Integer.valueOf(FieldType.String.getValue())));
        list.add(new ReturnField(filed_requirement_time, "需求提交时间", Integer.valueOf(FieldType.DateTime.getValue())));
        list.add(new ReturnField(filed_user_name, "提交人员", Integer.valueOf(FieldType.String.getValue())));
        list.add(new ReturnField(filed_department, "提交单位", Integer.valueOf(FieldType.String.getValue())));
        list.add(new ReturnField(filed_planning_status, "任务规划状态", Integer.valueOf(FieldType.String.getValue())));
        return list;
    }
}
