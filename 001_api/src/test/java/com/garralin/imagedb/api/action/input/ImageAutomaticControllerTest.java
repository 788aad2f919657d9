/*
 * Drives the unattended-production endpoints against the running services and database. Each test
 * builds a datum type group, a model and an image dataset through postJson, registers import
 * schemas, writes input files under a folder of the "local" data source, then posts a request with
 * the admin Satoken header. The created import tasks are followed through ImpTaskService, and
 * their results are checked in the dataset table (named "a" plus uid), in tbimg_thematic and in
 * the callbacks that productServiceReceived returns. The last test checks the refusal messages for
 * an unknown schema group and an unknown interpretation model.
 */
package com.garralin.imagedb.api.action.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.imagedb.api.ImageDbTestBase;
import com.garralin.imagedb.api.ImageLibrary;
import com.garralin.imagedb.api.ImportPackages;
import com.garralin.webstore.input.constant.TaskStatusEnum;
import com.garralin.webstore.input.entity.ImpTask;
import com.garralin.webstore.input.service.ImpTaskService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.ogr.ogrConstants;
import org.gdal.osr.SpatialReference;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Unattended production requests (product schema groups, thematic shapefiles
 * into a thematic dataset) and the report of finished thematic imports to the production service.
 */
class ImageAutomaticControllerTest extends ImageDbTestBase {
    /**
     * A base-36 nanosecond stamp that keeps the names, group names and table name of one run apart
     * from those of earlier runs.
     */
    private final String uid = Long.toString(System.nanoTime(), 36);
    /**
     * Set anew before each test; the tests create it lazily, through the package and shapefile
     * writers.
     */
    private Path folder;

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private ImpTaskService impTaskService;
    @Autowired
    private DataSourceManager dataSourceManager;

    @BeforeEach
    void folder() {
        // The URL of the "local" data source is used as a filesystem root, and the import requests
        // below are given paths under it.
        folder = Paths.get(dataSourceManager.getDataSourceDetail("local").getUrl(), "automatic-" + uid);
    }

    /**
     * Posts the body as JSON with the admin token and returns the parsed response, whose body or
     * msg field the tests read.
     */
    private JSONObject request(String url, Object body) throws Exception {
        return call(post(url).header("Satoken", "token-admin").contentType(MediaType.APPLICATION_JSON).content(JSONObject.toJSONString(body)));
    }

    /**
     * Chains group, model and dataset: each post uses the id returned by the one before. The
     * dataset is named "a" plus uid, which is the table the tests query afterwards; the caller's
     * imageType is passed unchanged to the model.
     */
    private String dataset(int imageType) throws Exception {
        String group = (String) postJson("/datum/type/group", Map.of("name", "无人值守组" + uid));
        String model = (String) postJson("/datum/type/model", Map.of("pid", group, "name", "无人值守模型" + uid, "imageType", imageType, "fileModelIdArray", List.of("1")));
        return (String) postJson("/datasource/datum/image/dataset", Map.of("dsKey", "imagedb", "name", "a" + uid, "datumTypeModelId", model));
    }

    @Test
    void productSchemaGroupGetsOneAutomaticTaskPerSchemaThatRuns() throws Exception {
        String datasetId = dataset(11);
        // Registers a metadata plugin configuration row with id "g" plus uid straight in SQL; the
        // schemas below point at it through the configFile of metaPluginInfo.
        jdbcTemplate.update("insert into tbimg_meta_plugin (id, pid, name, type, classname, detail) values (?, '-1', ?, 1, ?, ?)",
                "g" + uid, "GF1" + uid, "com.garralin.imagedb.input.plugin.meta.gf.GF1OriginData", ImageLibrary.GF1_MAPPING);
        // Two schemas share the group name 快纠 plus uid, so the group request below must yield one
        // task per schema, hence the expected size of 2.
        for (String name : List.of("快纠1", "快纠2")) {
            postJson("/platform/import/schema", Map.of("name", name + uid, "groupName", "快纠" + uid, "pluginClassName",
                    "com.garralin.imagedb.input.plugin.ImageDatasetImportPlugin",
                    "paramValues", Map.of("datasetId", datasetId, "fileModelId", 1, "metaPluginInfo", "{\"configFile\":\"g" + uid + "\"}")));
        }
        // A single GF1 package written as a tar.gz with an XML and a JPG; both tasks read this
        // same folder.
        ImportPackages.tarGz(folder, "GF1_" + uid, ".xml", ".jpg", ImportPackages.gf1Xml("GF1", "12"));

        // The schema group is found by its name; isMigrateData false is sent explicitly with the
        // folder as dataPath.
        JSONObject answer = request("/image/product/import/task/create", Map.of("productTaskId", "p" + uid, "importType", 1,
                "importSchemaGroupName", "快纠" + uid, "dataPath", folder.toString(), "isMigrateData", false));
        JSONArray tasks = answer.getJSONArray("body");
        assertEquals(2, tasks.size(), answer.toString());
        for (int i = 0; i < tasks.size(); i++) {
            Long taskId = tasks.getJSONObject(i).getLong("importTaskId");
            ImpTask task = impTaskService.getTask(taskId);
            assertEquals("automatic", task.getTaskType());
            //按需手动触发：只创建任务
            assertEquals(TaskStatusEnum.Ready.getValue(), task.getStatus());
            // The tasks are created in Ready state and nothing starts them, so each one is started
            // here and waited for up to 60 seconds, and the failure message is shown if it does
            // not succeed.
            impTaskService.startTask(taskId);
            assertTrue(impTaskService.waitForTask(taskId, 60000));
            assertEquals(TaskStatusEnum.FinishedSuccessed.getValue(), impTaskService.getTask(taskId).getStatus(), impTaskService.getTask(taskId).getFailMsg());
        }
        // Both tasks read the same package into the same dataset, yet exactly one row for GF1_
        // plus uid is expected.
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from a" + uid + " where f_dataname = ?", Integer.class, "GF1_" + uid));
    }

    @Test
    void thematicShapefilesAreImportedAndReportedToTheProductionService() throws Exception {
        String datasetId = dataset(31);
        // The schema id is kept for the re-import at the end. sceneType 水体 is the value later
        // found in f_scene_type, and sampleScheme 模型 plus uid is the name the requests below use
        // to find this schema.
        Number schemaId = (Number) postJson("/platform/import/schema", Map.of("name", "专题" + uid, "pluginClassName", "com.garralin.imagedb.input.plugin.VectorThematicImportPlugin",
                "paramValues", Map.of("datasetId", datasetId, "sceneType", "水体", "sampleScheme", "模型" + uid)));
        // Only water.shp is written; missing.shp is never created, so the second request item has
        // nothing to read and its task should fail.
        String shp = shapefile(folder.resolve("water.shp"));
        String missing = folder.resolve("missing.shp").toString();

        // One list entry per product task. The sceneType of each entry equals the schema's
        // sampleScheme, not its sceneType, and the answer is expected to list the tasks in request
        // order.
        JSONObject answer = request("/image/product/thematic/import/task/create", List.of(
                Map.of("dataPath", shp, "sceneType", "模型" + uid, "productTaskId", "ok" + uid),
                Map.of("dataPath", missing, "sceneType", "模型" + uid, "productTaskId", "bad" + uid)));
        JSONArray tasks = answer.getJSONArray("body");
        assertEquals(2, tasks.size(), answer.toString());
        Long okTask = tasks.getJSONObject(0).getLong("importTaskId");
        Long badTask = tasks.getJSONObject(1).getLong("importTaskId");
        // The && waits for the failing task only after the good one has finished within its own 60
        // seconds.
        assertTrue(impTaskService.waitForTask(okTask, 60000) && impTaskService.waitForTask(badTask, 60000));
        assertEquals(TaskStatusEnum.FinishedSuccessed.getValue(), impTaskService.getTask(okTask).getStatus(), impTaskService.getTask(okTask).getFailMsg());
        assertEquals(TaskStatusEnum.FinishedFailed.getValue(), impTaskService.getTask(badTask).getStatus());

        // Ordering by objectid puts the features in shapefile order, so row 0 is the first square.
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select f_scene_type, f_sample_scheme, f_importtime, "
                + "ST_AsText(shape) as shape from a" + uid + " order by objectid");
        assertEquals(2, rows.size());
        assertEquals("水体", rows.get(0).get("f_scene_type"));
        assertEquals("模型" + uid, rows.get(1).get("f_sample_scheme"));
        assertNotNull(rows.get(1).get("f_importtime"));
        // The first square spans 116..117 by 39..40, so its WKT begins with the 116 39 corner.
        assertTrue(rows.get(0).get("shape").toString().startsWith("POLYGON((116 39"), rows.get(0).get("shape").toString());
        // One thematic record per dataset: shp_name is the file name without extension,
        // import_count counts the two features, and both sample_scheme and schema_name carry the
        // model name from the request.
        Map<String, Object> thematic = jdbcTemplate.queryForMap("select shp_name, import_count, sample_scheme, schema_name from tbimg_thematic where dataset_id = ?", datasetId);
        assertEquals(Map.of("shp_name", "water", "import_count", 2, "sample_scheme", "模型" + uid, "schema_name", "模型" + uid), thematic);

        // Indexes the recorded storeCallback bodies by productTaskId; a later body with the same
        // id overwrites an earlier one.
        Map<String, Object> reports = new java.util.HashMap<>();
        productServiceReceived("storeCallback").forEach(r -> reports.put(((JSONObject) r).getString("productTaskId"), r));
        // The good item is reported with its own request fields plus ArchivState 1 (note the
        // capitalised SceneType key); the missing file is reported with ArchivState 0.
        assertEquals(Map.of("dataPath", shp, "SceneType", "模型" + uid, "productTaskId", "ok" + uid, "ArchivState", 1), reports.get("ok" + uid));
        assertEquals(0, ((JSONObject) reports.get("bad" + uid)).getIntValue("ArchivState"));

        //再次入库：删除原数据，发布矢量服务
        Long again = ((Number) postJson("/platform/import/task", Map.of("name", "专题" + uid, "schemaId", schemaId, "settingParams", "{}", "startTask", true,
                "sourceParams", JSONObject.toJSONString(Map.of("path", shp, "dataDuplicateStrategy", 1, "autoCreateIndex", true))))).longValue();
        // The re-import above reads the same shapefile with dataDuplicateStrategy 1 and
        // autoCreateIndex. The count stays 2 rather than 4, so the earlier rows are replaced, and
        // exactly one render record whose dataset_id ends in ".a" plus uid is expected.
        assertTrue(impTaskService.waitForTask(again, 60000));
        assertEquals(2, jdbcTemplate.queryForObject("select count(*) from a" + uid, Integer.class));
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from tbdm_dataset_render where dataset_id like ?", Integer.class, "%.a" + uid));
    }

    @Test
    void unknownSchemaGroupOrInterpretationModelIsRefused() throws Exception {
        // Both refusals name the unknown value inside 【】 in the response msg; no task is created.
        assertEquals("入库方案分组【无此分组" + uid + "】不存在！", request("/image/product/import/task/create",
                Map.of("importType", 0, "importSchemaGroupName", "无此分组" + uid, "dataPath", folder.toString())).getString("msg"));
        assertEquals("解译模型【无此模型" + uid + "】的专题入库方案不存在！", request("/image/product/thematic/import/task/create",
                List.of(Map.of("dataPath", folder.resolve("a.shp").toString(), "sceneType", "无此模型" + uid))).getString("msg"));
    }

    /**
     * Two squares in CGCS2000 (the srid of the dataset).
     */
    private static String shapefile(Path shp) throws Exception {
        Files.createDirectories(shp.getParent());
        // The drivers must be registered before GetDriverByName can find "ESRI Shapefile".
        ogr.RegisterAll();
        DataSource ds = ogr.GetDriverByName("ESRI Shapefile").CreateDataSource(shp.toString());
        SpatialReference cgcs2000 = new SpatialReference();
        cgcs2000.ImportFromEPSG(4490);
        Layer layer = ds.CreateLayer("water", cgcs2000, ogrConstants.wkbPolygon, new Vector<>());
        layer.CreateField(new FieldDefn("name", ogrConstants.OFTString), 1);
        for (int i = 0; i < 2; i++) {
            Feature feature = new Feature(layer.GetLayerDefn());
            feature.SetField(0, "水体" + i);
            feature.SetGeometry(ogr.CreateGeometryFromWkt(String.format("POLYGON((%d 39,%d 40,%d 40,%d 39,%d 39))", 116 + i, 116 + i, 117 + i, 117 + i, 116 + i)));
            layer.CreateFeature(feature);
            // Frees the native feature after CreateFeature has copied it into the layer.
            feature.delete();
        }
        // Closing the data source flushes the .shp, .shx and .dbf files, so the shapefile is
        // complete before any import reads it.
        ds.delete();
        return shp.toString();
    }
}
