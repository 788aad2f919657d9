/*
 * Sets up an original-image dataset with a GF1 schema and imports one package, then imports a
 * GeoTIFF classified as 1米一张图 into a second dataset through the mosaic plugin. It then runs the
 * private executeTask of ImageAutomaticSchedule by reflection instead of waiting for its timer,
 * and searches the unattendedSource bodies that productServiceReceived returns. The body that
 * carries the imported data id must list it with its tar.gz file, list the product tif, and the
 * business snapshot row must end with f_is_push set to 1.
 */
package com.garralin.imagedb.api.action.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.imagedb.api.ImageDbTestBase;
import com.garralin.imagedb.api.ImageLibrary;
import com.garralin.imagedb.api.ImportPackages;
import com.garralin.imagedb.input.component.ImageAutomaticSchedule;
import com.garralin.webstore.input.service.ImpTaskService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.TranslateOptions;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Newly archived original images are pushed to the production service once.
 */
class ImageAutomaticScheduleTest extends ImageDbTestBase {
    /**
     * A base-36 nanosecond stamp that keeps the names and tables of this run apart from earlier
     * runs.
     */
    private final String uid = Long.toString(System.nanoTime(), 36);

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private ImpTaskService impTaskService;
    @Autowired
    private DataSourceManager dataSourceManager;
    @Autowired
    private ImageAutomaticSchedule imageAutomaticSchedule;

    @Test
    void anArchivedOriginalImageIsPushedAndMarked() throws Exception {
        // Group, model and dataset are chained through the ids each post returns; the dataset
        // table is "p" plus uid.
        String group = (String) postJson("/datum/type/group", Map.of("name", "推送组" + uid));
        String model = (String) postJson("/datum/type/model", Map.of("pid", group, "name", "推送模型" + uid, "imageType", 11, "fileModelIdArray", List.of("1")));
        String datasetId = (String) postJson("/datasource/datum/image/dataset", Map.of("dsKey", "imagedb", "name", "p" + uid, "datumTypeModelId", model));
        // A metadata plugin configuration with id "g" plus uid, written in SQL, which the schema
        // names through configFile.
        jdbcTemplate.update("insert into tbimg_meta_plugin (id, pid, name, type, classname, detail) values (?, '-1', ?, 1, ?, ?)",
                "g" + uid, "GF1" + uid, "com.garralin.imagedb.input.plugin.meta.gf.GF1OriginData", ImageLibrary.GF1_MAPPING);
        postJson("/platform/import/schema", Map.of("name", "推送" + uid, "pluginClassName", "com.garralin.imagedb.input.plugin.ImageDatasetImportPlugin",
                "paramValues", Map.of("datasetId", datasetId, "fileModelId", 1, "metaPluginInfo", "{\"configFile\":\"g" + uid + "\"}")));
        Path folder = Paths.get(dataSourceManager.getDataSourceDetail("local").getUrl(), "push-" + uid);
        ImportPackages.tarGz(folder, "GF1_" + uid, ".xml", ".jpg", ImportPackages.gf1Xml("GF1", "12"));
        // The task is created by schema name and its id comes back as a string.
        Long taskId = Long.valueOf((String) postJson("/import/image/task/create", Map.of("schemaName", "推送" + uid, "dataPath", folder.toString())));
        assertTrue(impTaskService.waitForTask(taskId, 60000));
        // The new table holds only the one imported package, so queryForObject returns its single
        // f_dataid and throws if there is not exactly one row.
        String dataId = jdbcTemplate.queryForObject("select f_dataid from p" + uid, String.class);
        //最新一版“1米一张图”成果随推送一起发送
        String productModel = (String) postJson("/datum/type/model", Map.of("pid", group, "name", "一张图" + uid, "imageType", 21, "fileModelIdArray", List.of("3")));
        String productDatasetId = (String) postJson("/datasource/datum/image/dataset", Map.of("dsKey", "imagedb", "name", "m" + uid, "datumTypeModelId", productModel));
        // textPackage leaves ONE_ plus uid .jpg under tmp; it only serves as the pixel source for
        // the GeoTIFF below.
        ImportPackages.textPackage(folder.resolve("tmp"), "ONE_" + uid, "");
        Files.createDirectories(folder.resolve("one"));
        Dataset jpg = gdal.Open(folder.resolve("tmp").resolve("ONE_" + uid + ".jpg").toString(), gdalconstConstants.GA_ReadOnly);
        // Converts the JPG to GeoTIFF, assigning EPSG:4326 and the corners 117 41 (upper left) to
        // 118 40 (lower right). The returned dataset is closed at once so the file is flushed
        // before the import reads the one folder.
        gdal.Translate(folder.resolve("one").resolve("ONE_" + uid + ".tif").toString(), jpg,
                new TranslateOptions(gdal.ParseCommandLine("-of GTiff -a_srs EPSG:4326 -a_ullr 117 41 118 40"))).delete();
        jpg.delete();
        Number schemaId = (Number) postJson("/platform/import/schema", Map.of("name", "一张图" + uid, "pluginClassName",
                "com.garralin.imagedb.input.plugin.ImageMosaicDatasetImportPlugin", "paramValues", Map.of("datasetId", productDatasetId, "fileModelId", 3)));
        // The settings carry the current time and the classification 1米一张图, which the push is
        // expected to pick up.
        Map<String, String> settings = Map.of("serviceId", "local", "sourceFolderPath", folder.resolve("one").toString(),
                "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "imageClassify", "1米一张图");
        Long productTask = ((Number) postJson("/platform/import/task", Map.of("name", "一张图" + uid, "schemaId", schemaId,
                "sourceParams", "{}", "settingParams", JSONObject.toJSONString(settings), "startTask", true))).longValue();
        assertTrue(impTaskService.waitForTask(productTask, 60000));

        // executeTask is private, so ReflectionTestUtils calls it directly; the test does not
        // depend on when the schedule would fire.
        ReflectionTestUtils.invokeMethod(imageAutomaticSchedule, "executeTask");

        // Other data can be pushed in the same run, so the body is chosen by the data id appearing
        // in its text, then the entry by its dataId field.
        JSONObject body = (JSONObject) productServiceReceived("unattendedSource").stream()
                .filter(b -> b.toString().contains(dataId)).findFirst().orElseThrow();
        JSONObject pushed = body.getJSONArray("originalDataArray").stream().map(data -> (JSONObject) data)
                .filter(data -> dataId.equals(data.getString("dataId"))).findFirst().orElseThrow();
        assertEquals("GF1_" + uid, pushed.getString("dataName"));
        assertTrue(pushed.getJSONArray("files").getString(0).endsWith("GF1_" + uid + ".tar.gz"), pushed.toString());
        // The product entry is found by its name, the tif file name without extension.
        JSONObject product = body.getJSONArray("originalPreArray").stream().map(data -> (JSONObject) data)
                .filter(data -> ("ONE_" + uid).equals(data.getString("name"))).findFirst().orElseThrow();
        assertTrue(product.getString("dataPath").endsWith("ONE_" + uid + ".tif"), product.toString());
        // The snapshot catalogue row of the pushed data is marked with 1 once the push has run.
        assertEquals(1, jdbcTemplate.queryForObject("select f_is_push from gwmd_tbimg_businesssnapshot_cat where f_dataid = ?", Integer.class, dataId));
    }
}
