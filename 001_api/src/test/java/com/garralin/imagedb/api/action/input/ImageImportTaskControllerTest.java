/*
 * Before each test it creates a datum group and a model with file models 1 and 4, gives the
 * model's f_cloud field the alias 云量 and marks it as identifying, and builds the image dataset
 * table "i" plus uid. It also registers two metadata plugin configurations (the GF1 mapping and a
 * common one with an empty mapping), two schemas and three packages on disk. Tests create tasks by
 * schema name through /import/image/task/create or with explicit settings through
 * /platform/import/task, wait through ImpTaskService, and check item status, dataset rows and the
 * thumbnail, file and snapshot tables. Further tests cover general import with and without a match
 * table, the schedule plugin watching the auto-import path until it is stopped, and the refusal of
 * an unknown schema.
 */
package com.garralin.imagedb.api.action.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.common.web.EnvironmentConfig;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.imagedb.api.ImageDbTestBase;
import com.garralin.imagedb.api.ImageLibrary;
import com.garralin.imagedb.api.ImportPackages;
import com.garralin.imagedb.input.component.ImageImportScheduleTask;
import com.garralin.webstore.input.constant.TaskStatusEnum;
import com.garralin.webstore.input.entity.ImpTaskData;
import com.garralin.webstore.input.service.ImpTaskService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Import tasks created by schema name or through the host and run by
 * it, with the image dataset, general and scheduled plug-ins.
 */
class ImageImportTaskControllerTest extends ImageDbTestBase {
    /**
     * Text metadata for the four corners, one key and value per line, describing the square
     * 117..118 by 40..41; imported shapes therefore start at 117 40.
     */
    private static final String CORNERS = "图像左上角经度 117\n图像左上角纬度 41\n图像右上角经度 118\n图像右上角纬度 41\n"
            + "图像左下角经度 117\n图像左下角纬度 40\n图像右下角经度 118\n图像右下角纬度 40\n";

    /**
     * A base-36 nanosecond stamp that keeps the names and table of this run apart from earlier
     * runs.
     */
    private final String uid = Long.toString(System.nanoTime(), 36);
    /**
     * The dataset table name "i" plus uid, also used for the gwmd_<table>_snapshot_cat catalogue.
     */
    private String table;
    private String datasetId;
    private Path folder;

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private ImpTaskService impTaskService;
    @Autowired
    private DataSourceManager dataSourceManager;
    @Autowired
    private ImageImportScheduleTask imageImportScheduleTask;

    @BeforeEach
    void datasetSchemasAndDeliveries() throws Exception {
        String group = (String) postJson("/datum/type/group", Map.of("name", "入库组" + uid));
        String model = (String) postJson("/datum/type/model", Map.of("pid", group, "name", "入库模型" + uid, "imageType", 11, "fileModelIdArray", List.of("1", "4")));
        JSONArray fields = ((JSONObject) getOk("/datum/type/detail?id=" + model)).getJSONArray("fields");
        // Finds the id of the model's f_cloud field; get() throws if the model has none.
        String cloud = fields.stream().map(f -> (JSONObject) f).filter(f -> f.getString("name").equals("f_cloud")).findFirst().get().getString("id");
        // The alias 云量 is what the text packages use as the cloud key; the general-import test
        // relies on fields being matched by name and alias.
        postJson("/datum/type/model/fields", Map.of("id", model, "updateFields", List.of(Map.of("id", cloud, "aliasName", "云量", "identify", true))));
        table = "i" + uid;
        datasetId = (String) postJson("/datasource/datum/image/dataset", Map.of("dsKey", "imagedb", "name", table, "datumTypeModelId", model));

        // One statement inserts two configurations: "g" plus uid with the GF1 mapping and "c" plus
        // uid for the common plugin with an empty '[]' detail.
        jdbcTemplate.update("insert into tbimg_meta_plugin (id, pid, name, type, classname, detail) values (?, '-1', ?, 1, ?, ?), (?, '-1', ?, 1, ?, '[]')",
                "g" + uid, "GF1" + uid, "com.garralin.imagedb.input.plugin.meta.gf.GF1OriginData", ImageLibrary.GF1_MAPPING,
                "c" + uid, "文本" + uid, "com.garralin.imagedb.input.plugin.meta.CommonMetaDataPlugin");
        String plugin = "com.garralin.imagedb.input.plugin.ImageDatasetImportPlugin";
        // Two schemas on the same dataset: GF1 packages go to file model 1 through config "g",
        // text packages go to file model 4 through config "c".
        postJson("/platform/import/schema", Map.of("name", "GF1" + uid, "pluginClassName", plugin,
                "paramValues", Map.of("datasetId", datasetId, "fileModelId", 1, "metaPluginInfo", "{\"configFile\":\"g" + uid + "\"}")));
        postJson("/platform/import/schema", Map.of("name", "文本" + uid, "pluginClassName", plugin,
                "paramValues", Map.of("datasetId", datasetId, "fileModelId", 4, "metaPluginInfo", "{\"configFile\":\"c" + uid + "\"}")));

        folder = Paths.get(dataSourceManager.getDataSourceDetail("local").getUrl(), "import-" + uid);
        // The gf1 folder gets one tar.gz. The txt folder gets two packages that differ only in the
        // cloud value: 5 for OK and the non-number abc for BAD, which is expected to fail alone.
        ImportPackages.tarGz(folder.resolve("gf1"), "GF1_" + uid, ".xml", ".jpg", ImportPackages.gf1Xml("GF1", "12"));
        ImportPackages.textPackage(folder.resolve("txt"), "OK_" + uid, "卫星名称 ZY3\n云量 5\n" + CORNERS);
        ImportPackages.textPackage(folder.resolve("txt"), "BAD_" + uid, "卫星名称 ZY3\n云量 abc\n" + CORNERS);
    }

    /**
     * Creates a task for one subfolder by schema name and waits up to 60 seconds; the caller
     * checks the final status.
     */
    private Long runTask(String schemaName, String subFolder) throws Exception {
        Long taskId = Long.valueOf((String) postJson("/import/image/task/create",
                Map.of("schemaName", schemaName, "dataPath", folder.resolve(subFolder).toString())));
        assertTrue(impTaskService.waitForTask(taskId, 60000));
        return taskId;
    }

    @Test
    void packagesAreImportedAndABrokenOneFailsAlone() throws Exception {
        assertEquals(TaskStatusEnum.FinishedSuccessed.getValue(), impTaskService.getTask(runTask("GF1" + uid, "gf1")).getStatus());
        Long textTask = runTask("文本" + uid, "txt");

        // One failed item is enough for the task to report FinishedFailed, while the other item of
        // the same task still finishes successfully.
        assertEquals(TaskStatusEnum.FinishedFailed.getValue(), impTaskService.getTask(textTask).getStatus());
        // Items are indexed by data name so each package can be checked independently of the order
        // the task reports them in.
        Map<String, ImpTaskData> items = new java.util.HashMap<>();
        impTaskService.getTaskData(textTask).forEach(d -> items.put(d.getDataName(), d));
        assertEquals(TaskStatusEnum.FinishedSuccessed.getValue(), items.get("OK_" + uid).getStatus());
        assertEquals(TaskStatusEnum.FinishedFailed.getValue(), items.get("BAD_" + uid).getStatus());

        // Ordering by f_dataname puts GF1_ before OK_, so row 0 is the GF1 package and row 1 the
        // text one; BAD_ is expected not to be stored at all.
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select f_dataid, f_dataname, f_satellite, f_cloud, "
                + "ST_AsText(shape) as shape from " + table + " order by f_dataname");
        assertEquals(2, rows.size());
        assertEquals("GF1", rows.get(0).get("f_satellite"));
        // The cloud value 12 written into the GF1 XML comes back as the double 12.0.
        assertEquals(12.0, rows.get(0).get("f_cloud"));
        assertEquals("ZY3", rows.get(1).get("f_satellite"));
        assertTrue(rows.get(1).get("shape").toString().startsWith("POLYGON((117 40"), rows.get(1).get("shape").toString());
        // Each stored item must have 3 thumbnails, 1 file record, a row in the business snapshot
        // catalogue and a row in the table's own snapshot catalogue.
        for (Map<String, Object> row : rows) {
            Object dataId = row.get("f_dataid");
            assertEquals(3, jdbcTemplate.queryForObject("select count(*) from tbdm_thumb where data_id = ?", Integer.class, dataId));
            assertEquals(1, jdbcTemplate.queryForObject("select count(*) from tbdm_file_data where data_id = ?", Integer.class, dataId));
            assertEquals(1, jdbcTemplate.queryForObject("select count(*) from gwmd_tbimg_businesssnapshot_cat where f_dataid = ?", Integer.class, dataId));
            assertEquals(1, jdbcTemplate.queryForObject("select count(*) from gwmd_" + table + "_snapshot_cat where f_dataid = ?", Integer.class, dataId));
        }

        //重复数据按跳过策略处理
        Long again = runTask("GF1" + uid, "gf1");
        // The second run of the same GF1 package still succeeds, and the table keeps its 2 rows.
        assertEquals(TaskStatusEnum.FinishedSuccessed.getValue(), impTaskService.getTask(again).getStatus());
        assertEquals(2, jdbcTemplate.queryForObject("select count(*) from " + table, Integer.class));
    }

    @Test
    void generalImportReadsTheMetadataBesideTheDataThroughTheMatchTable() throws Exception {
        // The key SAT matches no field name or alias, so only the match table can map it;
        // match.txt maps SAT to f_satellite and sits outside the scanned folder.
        Path general = folder.resolve("general");
        ImportPackages.textPackage(general, "GEN_" + uid, "SAT ZY1\n云量 7\n" + CORNERS);
        Files.write(folder.resolve("match.txt"), "SAT f_satellite\n".getBytes(StandardCharsets.UTF_8));
        String plugin = "com.garralin.imagedb.input.plugin.ImageDatasetGeneralImportPlugin";
        // This schema uses file model 3; the source, metadata and match file come from the task
        // settings instead of the schema.
        Number schemaId = (Number) postJson("/platform/import/schema", Map.of("name", "通用" + uid, "pluginClassName", plugin,
                "paramValues", Map.of("datasetId", datasetId, "fileModelId", 3)));
        runGeneral(schemaId, general, Map.of("metaDataMatchFile", folder.resolve("match.txt").toString()));
        assertEquals("ZY1", jdbcTemplate.queryForObject("select f_satellite from " + table + " where f_dataname = ?", String.class, "GEN_" + uid));

        // without a match table the metadata fields are matched by name and alias; an upper-case .TXT is read too
        Path plain = folder.resolve("plain");
        ImportPackages.textPackage(plain, "PLAIN_" + uid, "卫星名称 ZY1\n云量 7\n" + CORNERS);
        // Renaming to an upper-case .TXT checks that the extension is matched regardless of case.
        Files.move(plain.resolve("PLAIN_" + uid + ".txt"), plain.resolve("PLAIN_" + uid + ".TXT"));
        runGeneral(schemaId, plain, Map.of());
        assertEquals("ZY1", jdbcTemplate.queryForObject("select f_satellite from " + table + " where f_dataname = ?", String.class, "PLAIN_" + uid));
    }

    /**
     * The source, metadata and snapshot folders all point at the same directory; the defaults are
     * copied into a HashMap because Map.of is immutable, and an empty matchFile adds nothing.
     */
    private void runGeneral(Number schemaId, Path dir, Map<String, String> matchFile) throws Exception {
        Map<String, String> settingParams = new java.util.HashMap<>(Map.of("serviceId", "local", "srcServiceId", "local", "sourceFolderPath", dir.toString(),
                "metaDataDir", dir.toString(), "snapshotDir", dir.toString()));
        settingParams.putAll(matchFile);
        Long taskId = ((Number) postJson("/platform/import/task", Map.of("name", "通用" + uid, "schemaId", schemaId,
                "sourceParams", "{}", "settingParams", JSONObject.toJSONString(settingParams), "startTask", true))).longValue();
        assertTrue(impTaskService.waitForTask(taskId, 60000));
    }

    @Test
    void aScheduledTaskArchivesWhatIsDroppedIntoTheAutoImportPathUntilStopped() throws Exception {
        // The schedule starts 8 seconds from now with an interval of 1.
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 8000));
        postJson("/platform/import/schema", Map.of("name", "自动" + uid, "pluginClassName", "com.garralin.imagedb.input.plugin.ImageDatasetScheduleImportPlugin",
                "paramValues", Map.of("datasetId", datasetId, "fileModelId", 1, "interval", 1, "startTime", start, "metaPluginInfo", "{\"configFile\":\"g" + uid + "\"}")));
        // The watched folder comes from the project.image-data-auto-import-path property and is
        // created if absent.
        Path autoImport = Paths.get(EnvironmentConfig.getProperty("project.image-data-auto-import-path", "")).toAbsolutePath();
        Files.createDirectories(autoImport);
        // Creating the task finishes quickly but must leave a registered schedule task behind.
        Long taskId = Long.valueOf((String) postJson("/import/image/task/create", Map.of("schemaName", "自动" + uid, "dataPath", autoImport.toString())));
        assertTrue(impTaskService.waitForTask(taskId, 60000));
        assertTrue(imageImportScheduleTask.hasScheduleTask(taskId));

        // The package is dropped only after the schedule is registered; the loop then polls every
        // 500 ms, up to 30 seconds, until the row appears.
        Path dropped = ImportPackages.tarGz(autoImport, "AUTO_" + uid, ".xml", ".jpg", ImportPackages.gf1Xml("GF1", "3"));
        String count = "select count(*) from " + table + " where f_dataname = 'AUTO_" + uid + "'";
        for (int i = 0; i < 60 && jdbcTemplate.queryForObject(count, Integer.class) == 0; i++) {
            Thread.sleep(500);
        }
        // The package is deleted before asserting, so it is not left in the shared auto-import
        // folder even when the import timed out.
        Files.delete(dropped);
        assertEquals(1, jdbcTemplate.queryForObject(count, Integer.class));

        // Stopping the task must also remove its schedule.
        call(post("/platform/import/task/stop").param("id", taskId.toString()));
        assertFalse(imageImportScheduleTask.hasScheduleTask(taskId));
    }

    @Test
    void aTaskOfAnUnknownSchemaIsRefused() throws Exception {
        // Sent without a Satoken header; the msg names the unknown schema inside 【】.
        JSONObject answer = call(post("/import/image/task/create").contentType(MediaType.APPLICATION_JSON)
                .content(JSONObject.toJSONString(Map.of("schemaName", "无此方案" + uid, "dataPath", folder.toString()))));
        assertEquals("入库方案【无此方案" + uid + "】不存在！", answer.getString("msg"));
    }
}
