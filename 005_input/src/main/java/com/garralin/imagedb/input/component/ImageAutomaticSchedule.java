/*
 * Runs a periodic job that sends unpushed original image records from the business snapshot
 * catalog to an external production service over HTTP. initSchedules reads a start time and an
 * hour interval from configuration and schedules executeTask at a fixed rate. Each run checks that
 * the f_is_push field exists, then pages through unpushed records and pairs scenes of the listed
 * satellites by name prefix. It resolves file URLs through file storage, adds the newest "1米一张图"
 * processed records, posts the payload and marks the sent ids as pushed. Paging, pairing and the
 * storage cache belong to one run; the scheduler and the future held in task persist across runs.
 */
package com.garralin.imagedb.input.component;

import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.EnvironmentConfig;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.config.filemodel.constant.CatalogFileTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetMetaDTO;
import com.garralin.adf.dms.datasource.dto.create.FieldsEditDTO;
import com.garralin.adf.dms.datasource.dto.create.MosaicDatasetEditDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.FileDataService;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.dms.datasource.service.MosaicDatasetService;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geosrv.util.HttpClientUtil;
import com.garralin.imagedb.dataset.constant.ImageDatasetTypeEnum;
import com.garralin.imagedb.dataset.dto.match.ImageMatchDataDTO;
import com.garralin.imagedb.dataset.entity.ImgDataset;
import com.garralin.imagedb.dataset.service.ImageDatasetService;
import com.garralin.imagedb.dataset.util.ImageDataMatchUtil;
import com.garralin.imagedb.dataset.util.ImageDateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
import org.springframework.util.Assert;

/**
 * @description 推送原始影像定时任务
 */
@Component
public class ImageAutomaticSchedule {
    private static final Logger log = LoggerFactory.getLogger(ImageAutomaticSchedule.class);

    /**
     * Gives the business snapshot dataset id, name and data source that every query, update and
     * field check in this class works against.
     */
    @Resource
    private ImageDatasetService imageDatasetService;

    /**
     * Runs every paged attribute query, both against the snapshot catalog and against individual
     * layer datasets.
     */
    @Resource
    private DataSourceService dataSourceService;

    /**
     * Looked up only for a layer's render URL in completeDataPath.
     */
    @Resource
    private DataSourceManager dataSourceManager;

    /**
     * Turns data ids into file records whose catalogFiles JSON and main path feed getFilePaths.
     */
    @Resource
    private FileDataService fileDataService;

    /**
     * Opens a file storage by server id; getFilePaths caches the result per run.
     */
    @Resource
    private FileStorageService fileStorageService;

    /**
     * Used only to add the f_is_push field when the catalog lacks it.
     */
    @Resource
    private MosaicDatasetService mosaicDatasetService;

    /**
     * Only one periodic task is submitted in this class.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);
    /**
     * Holds the ScheduledFuture of the single periodic push job.
     */
    private final RunningScheduler task = new RunningScheduler();

    @PostConstruct
    public void initSchedules() {
        log.info("原始影像无人值守生产添加定时任务");
        // 获取启动时间
        String starTimeStr = EnvironmentConfig.getProperty("project.automatic-image-start-time", "");
        // A blank start time leaves the job unscheduled for the life of this bean.
        if (StringUtil.isEmptyOrWhiteSpace(starTimeStr)) {
            log.error("project.automatic-image-start-time未配置，不启动无人值守定时任务");
            return;
        }

        // 周期，单位：小时,默认1个小时启动一次
        String intervalStr = EnvironmentConfig.getProperty("project.automatic-image-interval", "1");
        try {
            Date dateNow = new Date();
            Date startDate = ImageDateUtil.parse(starTimeStr);
            // Converts hours to seconds, e.g. "2" gives 7200; a non-numeric value throws
            // NumberFormatException, which the outer catch logs, so nothing gets scheduled.
            long period = Long.parseLong(intervalStr) * 3600;
            ///获取下一个执行时间
            Date nextDate = getNextDate(dateNow, startDate, period);
            //根据当前时间及下次执行时间设置初始延时及周期时间
            long initialDelay = DateUtil.between(dateNow, nextDate, DateUnit.SECOND);
            // With a fixed rate, runs of this task never overlap: a slow run only delays the next
            // one. If executeTask throws, the error is logged and later runs still take place.
            task.future = scheduler.scheduleAtFixedRate(() -> {
                try {
                    executeTask();
                } catch (Exception e) {
                    log.error("原始影像无人值守生产定时任务执行失败", e);
                }
            }, initialDelay, period, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.error("原始影像无人值守生产定时任务初始化失败", e);
        }
    }

    @PreDestroy
    public void stopSchedules() {
        // shutdown stops further periodic runs under the executor's default policy, but it does
        // not interrupt a run already in progress.
        shutdownScheduler();
    }

    /**
     * 获取下一个执行时间
     * @param nowDate 当前时间
     * @param startDate 起始时间
     * @param period 周期（秒）
     * @return 下一个执行时间
     */
    private Date getNextDate(Date nowDate, Date startDate, long period) {
        // Hutool's between returns the gap without sign, so the direction comes from the
        // comparison below instead.
        long interval = DateUtil.between(nowDate, startDate, DateUnit.SECOND);
        if (nowDate.compareTo(startDate) > 0) {
            // When now is past the start, this gives the seconds to the next grid point, e.g.
            // start 08:00, now 10:30, period 3600: gap 9000, ceil(9000/3600)=3, 3·3600−9000=1800,
            // so the next run is at 11:00.
            interval = (int) Math.ceil((double) interval / period) * period - interval;
        }
        // When now sits exactly on a grid point or equals the start, the run is pushed one full
        // period ahead rather than given a zero delay.
        if (interval == 0) {
            interval = period;
        }
        return DateUtil.offsetSecond(nowDate, (int) interval);
    }

    /**
     * 定时任务调度
     */
    private void executeTask() {
        //检查目标库核心库是否有生产字段
        checkIsPushFld();
        log.info("原始影像无人值守生产数据开始发送...");
        //查询原始影像没有发送的数据
        int rows = 10000;
        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        // Only original images whose f_is_push equals the false constant are selected, which is
        // why checkIsPushFld must run first.
        queryFilterDTO.setCondition(String.format("f_is_push = %d and f_image_type = %d", ConstantsValue.FALSE_VALUE, ImageDatasetTypeEnum.OriginalImageDataset.getValue()));
        queryFilterDTO.setRows(rows);
        int count = rows;
        int pageIndex = 0;
        // Caches opened storages by server id across all pages of this run. A server that fails to
        // open is not cached, so it is tried again for the next file.
        Map<String, IFileStorage> serverIdUrlMap = new HashMap<>(0);
        //循环查询
        while (count == rows) {
            // Both lists are rebuilt for every page, so in-page pairing only sees records of the
            // same page before the database search takes over.
            List<String> dataIdList = new ArrayList<>();
            List<ImageMatchDataDTO> needMatchDataList = new ArrayList<>();
            queryFilterDTO.setPageIndex(pageIndex);
            // Advanced before the query. A successful send resets it to 0, because sent rows drop
            // out of the filter.
            pageIndex++;
            DataQueryResult dataQueryResult = dataSourceService.queryData(imageDatasetService.getBusinessSnapshotDatasetId(), queryFilterDTO);
            //没有数据，则退出运行
            if (dataQueryResult == null || dataQueryResult.getData() == null || dataQueryResult.getData().size() <= 0) {
                count = 0;
                continue;
            }
            count = dataQueryResult.getData().size();
            for (FeatureResult item : dataQueryResult.getData()) {
                // F_DATAID must be present; a record without it throws here, and the exception
                // ends the whole run, which the scheduled lambda logs.
                String dataId = item.getAttributes().get("F_DATAID").toString();
                Object satelliteObj = item.getAttributes().get("f_satellite");
                String satellite = satelliteObj == null ? "" : satelliteObj.toString();
                //对高分卫星或资源卫星的数据，找到标识相同的场景数据
                if (Arrays.stream(ImageDataMatchUtil.GF7_SATELLITE).anyMatch(f -> f.equalsIgnoreCase(satellite)) || Arrays.stream(ImageDataMatchUtil.ZY_SATELLITE).anyMatch(f -> f.equalsIgnoreCase(satellite))) {
                    ImageMatchDataDTO needMatchData = new ImageMatchDataDTO();
                    needMatchData.setDataId(dataId);
                    Object dataNameObj = item.getAttributes().get("F_DATANAME");
                    String dataName = dataNameObj == null ? "" : dataNameObj.toString();
                    log.info(String.format("原始影像[%s]匹配开始...", dataName));
                    // Partners are recognised by this prefix: a waiting record pairs when its
                    // lowercased name starts with it.
                    String dataNamePrefix = ImageDataMatchUtil.getDataNamePrefix(dataName, satellite);
                    //是否在上一次待匹配的列表中
                    ImageMatchDataDTO matchData = ListUtil.find(needMatchDataList, f -> f.getDataName().toLowerCase(Locale.ROOT).startsWith(dataNamePrefix));
                    //如果已经匹配到，则直接发送
                    if (matchData == null) {
                        // With no waiting partner, this record is held back: continue skips
                        // dataIdList until a partner shows up later on the page or in
                        // getMatchDataIdList.
                        needMatchData.setDataName(dataName);
                        needMatchData.setSatellite(satellite);
                        needMatchData.setMatchDataNamePrefix(dataNamePrefix);
                        //匹配不到则放入待匹配列表
                        needMatchDataList.add(needMatchData);
                        log.info(String.format("原始影像[%s]进入待匹配区", dataName));
                        continue;
                    } else {
                        // A waiting partner was found. It leaves the waiting list, and only the
                        // current record's id is added to dataIdList below.
                        log.info(String.format("原始影像[%s]匹配[%s]", dataName, matchData.getDataName()));
                        //匹配到的删除
                        needMatchDataList.remove(matchData);
                    }
                }
                dataIdList.add(dataId);
            }
            // Records still unpaired after the page are searched for among all original images in
            // the catalog.
            if (needMatchDataList.size() > 0) {
                //根据入待匹配数据区，与数据库中的数据进行比对
                dataIdList.addAll(getMatchDataIdList(needMatchDataList));
            }
            //构造发送的json数据
            JSONObject json = new JSONObject();
            JSONArray dataArray = new JSONArray();
            // Only ids that have a file data record produce an entry in originalDataArray.
            List<DmFileData> fileDataList = fileDataService.getFileDataList(dataIdList);
            for (DmFileData item : fileDataList) {
                String dataId = item.getDataId();
                String dataName = item.getDataName();
                // catalogFiles holds a JSON array of catalog entries; getFilePaths walks it like a
                // tree, keyed by directory.
                List<FileDataUnit> fileList = JSONArray.parseArray(item.getCatalogFiles(), FileDataUnit.class);
                // 根路径统一使用/分隔，为空时取/
                String finalDir = StringUtil.isEmptyOrWhiteSpace(item.getMainPath()) ? "/" : item.getMainPath().replace("\\", "/");
                // E.g. a main path "D:\img" becomes "D:/img". Only entries whose directory equals
                // that path exactly are taken at the top level; folder entries then pull in their
                // children.
                List<String> filePaths = getFilePaths(serverIdUrlMap, item.getServerId(), finalDir, fileList);
                JSONObject data = new JSONObject();
                data.put("dataId", dataId);
                data.put("dataName", dataName);
                data.put("files", filePaths);
                dataArray.add(data);
            }
            json.put("originalDataArray", dataArray);
            // getOriginalPreData is called once per page, so every page's payload carries the
            // whole newest one-meter set again.
            json.put("originalPreArray", getOriginalPreData());
            //发送数据
            boolean success = sendOriginalImageData(json);
            //更新发送状态
            if (success) {
                // Records are flagged only after a successful post. After a failure the ids stay
                // unpushed and pageIndex keeps advancing, so a later run picks them up again.
                updatePushStatus(dataIdList);
                // 已发送的记录移出筛选结果，从首页重新查询，避免跳过后续未发送数据
                if (!dataIdList.isEmpty()) {
                    pageIndex = 0;
                }
            }
        }
    }

    /**
     * 获取原始影像一版数据
     */
    private JSONArray getOriginalPreData() {
        JSONArray originalPreArray = new JSONArray();
        Date productTime = null;
        QueryFilterDTO filterDTO = new QueryFilterDTO();
        // Looks up the newest product time among processed images labelled "1米一张图": one row,
        // ordered by f_product_time descending.
        filterDTO.setCondition(String.format("%s = %d and %s = '%s'", "f_image_type", ImageDatasetTypeEnum.ProcessedImageDataset.getValue(),"f_satellite","1米一张图"));
        filterDTO.setRows(1);
        filterDTO.setOrderBy("f_product_time desc");
        DataQueryResult originalPreDataQueryResult = dataSourceService.queryData(imageDatasetService.getBusinessSnapshotDatasetId(), filterDTO);
        if (originalPreDataQueryResult != null && originalPreDataQueryResult.getData() != null && originalPreDataQueryResult.getData().size() > 0) {
            FeatureResult originalPre = originalPreDataQueryResult.getData().get(0);
            // The attribute is cast straight to Date, so the query layer must return that column
            // as a Date.
            productTime = (Date) originalPre.getAttributes().get("f_product_time");
        }else {
            log.error("未查询到一版图影像数据");
            return originalPreArray;
        }

        Map<String, List<String>> datasetIdDataIdMap = new HashMap<>(0);
        Map<String, JSONObject> dataIdDataMap = new HashMap<>(0);
        // Formatted to seconds so the second query can match that product time by string equality.
        String productTimeStr = DateUtil.format(productTime,"yyyy-MM-dd HH:mm:ss");
        int rows = 10000;
        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        queryFilterDTO.setCondition(String.format("%s = %d and %s = '%s' and %s = '%s'", "f_image_type", ImageDatasetTypeEnum.ProcessedImageDataset.getValue(),"f_satellite","1米一张图",
                "f_product_time", productTimeStr));
        queryFilterDTO.setRows(rows);
        // Geometry is returned because each output record carries it.
        queryFilterDTO.setReturnGeometry(true);
        int count = rows;
        int pageIndex = 0;
        while (count == rows) {
            queryFilterDTO.setPageIndex(pageIndex);
            pageIndex++;
            DataQueryResult dataQueryResult = dataSourceService.queryData(imageDatasetService.getBusinessSnapshotDatasetId(), queryFilterDTO);
            //没有数据，则退出运行
            if (dataQueryResult == null || dataQueryResult.getData() == null || dataQueryResult.getData().size() <= 0) {
                count = 0;
                continue;
            }
            count = dataQueryResult.getData().size();
            for (FeatureResult originalPre : dataQueryResult.getData()) {
                String datasetId = originalPre.getAttributes().get("f_image_dataset_id").toString();
                String dataId = originalPre.getAttributes().get("F_DATAID").toString();
                // Groups ids by their layer dataset, so that completeDataPath runs one query per
                // layer instead of one per record.
                if(datasetIdDataIdMap.containsKey(datasetId)){
                    datasetIdDataIdMap.get(datasetId).add(dataId);
                }else {
                    List<String> list = new ArrayList<>();
                    list.add(dataId);
                    datasetIdDataIdMap.put(datasetId, list);
                }
                JSONObject originalPreJson = new JSONObject();
                originalPreJson.put("dataId", dataId);
                originalPreJson.put("name", originalPre.getAttributes().get("F_DATANAME"));
                originalPreJson.put("resolution", originalPre.getAttributes().get("f_resolution"));
                originalPreJson.put("scenetime", originalPre.getAttributes().get("f_product_time"));
                originalPreJson.put("geometry", originalPre.getGeometry());
                // Keyed by data id; if the same id comes back twice, the later JSON replaces the
                // earlier one.
                dataIdDataMap.put(dataId, originalPreJson);
            }
        }
        //图层id,dataId,datapath查询
        return completeDataPath(datasetIdDataIdMap, dataIdDataMap);
    }

    /**
     * 获取原始影像一版所有影像的datapath和serviceUrl，按图层分别查询
     */
    private JSONArray completeDataPath(Map<String, List<String>> datasetIdDataIdMap, Map<String, JSONObject> dataIdDataMap) {
        JSONArray dataArray = new JSONArray();
        for (String datasetId : datasetIdDataIdMap.keySet()) {
            QueryFilterDTO filter = new QueryFilterDTO();
            // Builds e.g. "F_DATAID = 'a' or F_DATAID = 'b'", doubling single quotes so an id
            // cannot end the SQL literal.
            filter.setCondition(String.join(" or " , ListUtil.convertAll(datasetIdDataIdMap.get(datasetId), f -> String.format("%s = '%s'", "F_DATAID", f.replace("'", "''")))));
            filter.setFields("urihash,F_DATAID");
            // The image dataset record maps the layer id to the geo dataset id that holds the
            // render metadata.
            ImgDataset imgDataset = imageDatasetService.getImgDataset(datasetId);
            String geoDatasetId = imgDataset.getGeoDatasetId();
            // Queried on the layer dataset itself, not the snapshot catalog, to read each record's
            // urihash.
            DataQueryResult resultItem = dataSourceService.queryData(datasetId,filter);
            DatasetMetaDTO datasetMeta = dataSourceManager.getDatasetMeta(geoDatasetId);
            String serviceUrl = "";
            // With no metadata or renderer, serviceUrl stays an empty string rather than null.
            if (datasetMeta != null && datasetMeta.getRender() != null)
                serviceUrl = datasetMeta.getRender().getUrl();
            // Only records that the layer query returns reach the output; ids missing from the
            // layer are dropped.
            for (FeatureResult item : resultItem.getData()) {
                String dataId = item.getAttributes().get("F_DATAID").toString();
                JSONObject originalPreJson = dataIdDataMap.get(dataId);
                originalPreJson.put("dataPath", item.getAttributes().get("urihash"));
                originalPreJson.put("serviceUrl", serviceUrl);
                originalPreJson.put("objectId", item.getObjectId());
                dataArray.add(originalPreJson);
            }
        }
        return dataArray;
    }

    /**
     * 发送数据
     *
     * @param json 发送数据
     */
    private boolean sendOriginalImageData(JSONObject json) {
        String jsonStr = json.toJSONString();
        String url = EnvironmentConfig.getProperty("project.automatic-image-product-url", "http://product-service.example:9220/admin/");
        // A trailing slash is added so the fixed relative path below joins cleanly, e.g.
        // ".../admin" becomes ".../admin/".
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        log.info("推送影像数据URL：{}", url);
        Map<String, String> header = new HashMap<>(0);
        header.put("Content-Type", "application/json;charset=UTF-8");
        String result = "";
        log.info(jsonStr);
        try {
            // The endpoint is the configured base plus rs/unattended/unattendedSource; any
            // exception, including the timeout, counts as failure.
            result = HttpClientUtil.doPostJson(String.format("%srs/unattended/unattendedSource", url), jsonStr, header, 30000);
        } catch (Exception e) {
            log.error("原始影像数据同步失败！", e);
            return false;
        }
        JSONObject resultJson;
        try {
            // A body that is not JSON also counts as failure rather than throwing out of the run.
            resultJson = JSONObject.parseObject(result);
        } catch (Exception e) {
            log.error("原始影像数据同步失败！", e);
            return false;
        }
        //解析结果
        if (resultJson != null && Integer.valueOf(200).equals(resultJson.getInteger("code"))) {
            log.info("原始影像数据同步成功！");
            log.info(resultJson.toJSONString());
            return true;
        } else {
            log.error("原始影像数据同步失败！");
            log.info(resultJson == null ? result : resultJson.toJSONString());
        }
        return false;
    }

    /**
     * 更新发送状态
     *
     * @param dataIdList 数据id列表
     */
    private void updatePushStatus(List<String> dataIdList) {
        // An empty list returns early, since "in ()" would not be valid SQL.
        if (dataIdList.isEmpty()) {
            return;
        }
        // Each id becomes a quoted literal with inner quotes doubled, e.g. o'k becomes 'o''k'.
        List<String> dataIdInList = ListUtil.convertAll(dataIdList, f -> "'" + f.replace("'", "''") + "'");
        // 批量更新数据状态为已发送
        String sql = String.format("update %s set f_is_push = %d where %s in (%s)",
                "GWMD_tbimg_businesssnapshot_CAT",
                ConstantsValue.TRUE_VALUE,
                "F_DATAID",
                StringUtil.join(",",dataIdInList));
        log.info("修改数据发送状态：" + sql);
        // The update runs as raw SQL on the snapshot catalog table, bypassing dataSourceService.
        DataSourceDTO dataSource = imageDatasetService.getBusinessSnapshotDataSource();
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSource);
        // Spring's Assert throws IllegalArgumentException on a failed connection; the run then
        // ends without flagging the ids.
        Assert.notNull(workspace, "数据源连接失败！");
        try {
            workspace.excuteSql(sql);
        } finally {
            // Closed even when the update throws, so no connection is left open.
            workspace.close();
        }
    }

    /**
     * 获取当前路径下的所有文件(包含子文件夹中的文件)
     *
     * @param serverId        文件存储服务id
     * @param fileLocationDir 文件路径（upath）
     */
    private List<String> getFilePaths(Map<String, IFileStorage> serverIdUrlMap, String serverId, String fileLocationDir, List<FileDataUnit> fileList) {
        List<String> filePaths = new ArrayList<>();
        // A file is a direct child when the directory of its location, with backslashes turned
        // into slashes, equals fileLocationDir exactly.
        List<FileDataUnit> files = ListUtil.findAll(fileList, f -> FileUtil.getDirectoryName(f.getFileLocation()).replace("\\", "/").equals(fileLocationDir));
        for (FileDataUnit file : files) {
            String url = "";
            // The storage is opened only on a cache miss, so later files on the same server reuse
            // it.
            if (!serverIdUrlMap.containsKey(serverId)) {
                IFileStorage fileStorage = null;
                try {
                    fileStorage = fileStorageService.openFileStorage(serverId);
                } catch (Exception e) {
                    log.error("获取文件存储服务失败！", e);
                }
                // 文件存储服务未找到，则只返回配置的相对路径
                if (fileStorage == null) {
                    // When no storage can be opened, the entry's source location is sent as is.
                    url = file.getFileSourceLocation();
                } else {
                    serverIdUrlMap.put(serverId, fileStorage);
                    url = fileStorage.combinePaths(fileStorage.getStorageUrl(), new String[]{file.getFileLocation()});
                }
            } else {
                IFileStorage fileStorage = serverIdUrlMap.get(serverId);
                url = fileStorage.combinePaths(fileStorage.getStorageUrl(), new String[]{file.getFileLocation()});
            }
            filePaths.add(url);
            // Folder entries are recursed into with their own location as parent, so files in
            // nested folders follow their folder in the list, depth first.
            if (file.getCatalogFileType() == CatalogFileTypeEnum.SingleFolder || file.getCatalogFileType() == CatalogFileTypeEnum.FolderWithChildren) {
                String curParentDir = file.getFileLocation().replace("\\", "/");
                filePaths.addAll(getFilePaths(serverIdUrlMap, serverId, curParentDir, fileList));
            }
        }
        return filePaths;
    }

    /**
     * 获取需要匹配的数据id
     */
    private List<String> getMatchDataIdList(List<ImageMatchDataDTO> needMatchDataList) {
        //匹配到的数据id列表
        List<String> dataIdList = new ArrayList<>();
        List<String> conditionList = new ArrayList<>();
        for (ImageMatchDataDTO item : needMatchDataList) {
            // E.g. prefix "abc" gives lower(F_DATANAME) like 'abc%'; %% in the format yields a
            // literal % wildcard, and quotes are doubled.
            String condition = String.format("lower(%s) like '%s%%'", "F_DATANAME", item.getMatchDataNamePrefix().replace("'", "''"));
            conditionList.add(condition);
        }
        String condition = String.join(" or ", conditionList);
        // The prefixes are OR-ed in brackets so the image type filter applies to all of them; no
        // f_is_push filter is used, so partners that were already pushed still match.
        condition = String.format("f_image_type = %d and (%s)"
                , ImageDatasetTypeEnum.OriginalImageDataset.getValue()
                , condition);
        log.info(String.format("匹配数据查询条件：%s", condition));
        int rows = 10000;
        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        queryFilterDTO.setCondition(condition);
        queryFilterDTO.setRows(rows);
        int count = rows;
        int pageIndex = 0;
        while (count == rows) {
            queryFilterDTO.setPageIndex(pageIndex);
            pageIndex++;
            DataQueryResult dataQueryResult = dataSourceService.queryData(imageDatasetService.getBusinessSnapshotDatasetId(), queryFilterDTO);
            //没有数据，则退出运行
            if (dataQueryResult == null || dataQueryResult.getData() == null || dataQueryResult.getData().size() <= 0) {
                count = 0;
                continue;
            }
            count = dataQueryResult.getData().size();
            for (FeatureResult item : dataQueryResult.getData()) {
                String dataId = item.getAttributes().get("F_DATAID").toString();
                Object satelliteObj = item.getAttributes().get("f_satellite");
                String satellite = satelliteObj == null ? "" : satelliteObj.toString();
                Object dataNameObj = item.getAttributes().get("F_DATANAME");
                String dataName = dataNameObj == null ? "" : dataNameObj.toString();
                String dataNamePrefix = ImageDataMatchUtil.getDataNamePrefix(dataName, satellite);
                // The same prefix rule as in executeTask, applied to database rows against the
                // waiting list.
                ImageMatchDataDTO matchData = ListUtil.find(needMatchDataList, f -> f.getDataName().toLowerCase(Locale.ROOT).startsWith(dataNamePrefix));
                if (matchData != null) {
                    // A successful pairing sends both the waiting record and the partner found
                    // here.
                    dataIdList.add(matchData.getDataId());
                    dataIdList.add(dataId);
                    log.info(String.format("原始影像[%s]匹配[%s]", dataName, matchData.getDataName()));
                    // Removing the entry lets each waiting record pair at most once.
                    needMatchDataList.remove(matchData);
                }
            }
        }
        // Records left unmatched are not sent in this run and stay unpushed, so later runs try
        // them again.
        if (needMatchDataList.size() > 0) {
            for (ImageMatchDataDTO item : needMatchDataList) {
                log.warn(String.format("原始影像[%s]未匹配到", item.getDataName()));
            }
        }
        return dataIdList;
    }

    /**
     * 检查目标库核心库是否有生产字段
     */
    private void checkIsPushFld() {
        DataSourceDTO targetDatabase = imageDatasetService.getBusinessSnapshotDataSource();
        IFeatureWorkspace businessSnapshotWorkspace = null;
        try {
            businessSnapshotWorkspace = GeoDatabaseUtil.openGeoDatabase(targetDatabase);
            // Opens the catalog mosaic dataset by name so its field list can be inspected.
            IMosaicDataset businessSnapshotDataset = businessSnapshotWorkspace.openMosaicDataset(imageDatasetService.getBusinessSnapshotDatasetName());
            // findFieldIndex returns a negative value when the field is absent; only then is the
            // field added.
            if (businessSnapshotDataset.getCatalog().getFields().findFieldIndex("f_is_push") < 0) {
                //添加生产标识字段
                MosaicDatasetEditDTO editDTO = new MosaicDatasetEditDTO();
                editDTO.setId(imageDatasetService.getBusinessSnapshotDatasetId());
                editDTO.setAliasName("快视图");
                editDTO.setInvalidValue(0.0);
                FieldsEditDTO fieldsEditDTO = new FieldsEditDTO();
                List<FieldDTO> addFields = new ArrayList<>();
                FieldDTO isPushFld = new FieldDTO();
                isPushFld.setName("f_is_push");
                isPushFld.setAliasName("是否生产");
                isPushFld.setFieldType(FieldType.Int.getValue());
                // The default is the false constant, so existing rows count as unpushed and are
                // selected by executeTask.
                isPushFld.setDefaultValue(ConstantsValue.FALSE_VALUE + "");
                addFields.add(isPushFld);
                fieldsEditDTO.setAddFields(addFields);
                editDTO.setFields(fieldsEditDTO);
                // Alias and invalid value are also set on the edit, along with the new field.
                mosaicDatasetService.updateMosaicDataset(editDTO);
            }
        } finally {
            // The workspace is closed even when opening the dataset or updating the schema throws.
            if (businessSnapshotWorkspace != null) {
                businessSnapshotWorkspace.close();
            }
        }
    }

    private void shutdownScheduler() {
        scheduler.shutdown();
    }

    /**
     * Wraps the scheduled job's future so that the future outlives initSchedules.
     */
    static class RunningScheduler {
        public ScheduledFuture<?> future;
        public boolean canceled = false;
    }

}
