/*
 * Runs the raster import plug-ins end to end through the HTTP API and checks what they write to
 * the database. Each test first builds a data model, one or more datasets and files on the local
 * data source, then calls runTask to create an import schema and a started task, and waits for it
 * to finish. It then checks the catalog, snapshot and thumbnail tables with JdbcTemplate. The
 * setup method creates a product model and a folder path that all three tests share, and the uid
 * field keeps names and tables from clashing with rows left by earlier runs.
 */
package com.garralin.imagedb.api.action.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.imagedb.api.ImageDbTestBase;
import com.garralin.imagedb.api.ImageLibrary;
import com.garralin.imagedb.api.ImportPackages;
import com.garralin.webstore.input.constant.TaskStatusEnum;
import com.garralin.webstore.input.entity.ImpTask;
import com.garralin.webstore.input.service.ImpTaskService;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.gdal.gdal.Dataset;
import org.gdal.gdal.TranslateOptions;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Product rasters into a mosaic dataset with an Excel metadata sheet, and the
 * batch plug-ins that feed several datasets from one folder in one task.
 */
class ImageMosaicAndBatchImportTest extends ImageDbTestBase {
    /**
     * Package prefix joined to a plug-in's short name, such as
     * "batch.ImageProductBatchImportPlugin", to form the pluginClassName sent when a schema is
     * created.
     */
    private static final String PLUGINS = "com.garralin.imagedb.input.plugin.";

    /**
     * The current nanoTime in base 36. JUnit makes a new instance for each test method, so every
     * test gets its own suffix for group, model, dataset and table names.
     */
    private final String uid = Long.toString(System.nanoTime(), 36);
    private String productModel;
    private Path folder;

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private ImpTaskService impTaskService;
    @Autowired
    private DataSourceManager dataSourceManager;

    /**
     * Runs before every test, so each test gets a fresh product model with image type 21 and file
     * models 3 and 4. Nothing is created on disk here, because folder is only a path inside the
     * "local" data source root.
     */
    @BeforeEach
    void modelsAndFolder() throws Exception {
        String group = (String) postJson("/datum/type/group", Map.of("name", "成果组" + uid));
        productModel = (String) postJson("/datum/type/model", Map.of("pid", group, "name", "成果模型" + uid, "imageType", 21, "fileModelIdArray", List.of("3", "4")));
        folder = Paths.get(dataSourceManager.getDataSourceDetail("local").getUrl(), "mosaic-" + uid);
    }

    private String dataset(String name, String model) throws Exception {
        return (String) postJson("/datasource/datum/image/dataset", Map.of("dsKey", "imagedb", "name", name, "datumTypeModelId", model));
    }

    /**
     * Schema and task are made by two requests. The task carries empty source params and the
     * settings as a JSON string, and it is started at once. The method returns the task as read
     * after it finishes, for status and failure-message checks.
     */
    private ImpTask runTask(String plugin, Map<String, Object> targetParams, Map<String, Object> settingParams) throws Exception {
        // Schema names need System.nanoTime on top of uid, because the first test runs the same
        // plug-in three times with one uid and each run needs its own schema.
        Number schemaId = (Number) postJson("/platform/import/schema", Map.of("name", plugin + uid + System.nanoTime(),
                "pluginClassName", PLUGINS + plugin, "paramValues", targetParams));
        Long taskId = ((Number) postJson("/platform/import/task", Map.of("name", plugin + uid, "schemaId", schemaId,
                "sourceParams", "{}", "settingParams", JSONObject.toJSONString(settingParams), "startTask", true))).longValue();
        // The test fails here if the task has not finished within the 60000 timeout. A failed task
        // still counts as finished, so status is checked by the callers.
        assertTrue(impTaskService.waitForTask(taskId, 60000));
        return impTaskService.getTask(taskId);
    }

    /**
     * {name}.tif georeferenced to 117..118 E, 40..41 N (32x24 pixels); {name}.txt and .jpg stay
     * beside it when withText.
     */
    private static void geoTiff(Path dir, String name, boolean withText) throws Exception {
        // Without withText, the text package goes to a temp folder, so dir receives only the .tif.
        // This lets a test place a bare GeoTIFF next to a full text package.
        Path work = withText ? dir : Files.createTempDirectory("tif");
        ImportPackages.textPackage(work, name, "");
        Dataset jpg = gdal.Open(work.resolve(name + ".jpg").toString(), gdalconstConstants.GA_ReadOnly);
        // -a_ullr gives upper-left (117, 41) and lower-right (118, 40), and EPSG:4326 makes the
        // extent geographic degrees. That is the POLYGON((117 40, ...)) the tests expect back.
        Dataset tif = gdal.Translate(dir.resolve(name + ".tif").toString(), jpg,
                new TranslateOptions(gdal.ParseCommandLine("-of GTiff -a_srs EPSG:4326 -a_ullr 117 41 118 40")));
        // Deleting the GDAL datasets releases them, which closes the written GeoTIFF before any
        // import opens it.
        tif.delete();
        jpg.delete();
    }

    @Test
    void productRastersGoIntoTheMosaicWithTheExcelSheetOverSettings() throws Exception {
        // The dataset name also becomes its table name, so the catalog rows are read from
        // gwmd_m<uid>_cat.
        String table = "m" + uid;
        String datasetId = dataset(table, productModel);
        Path data = folder.resolve("data");
        Files.createDirectories(data);
        geoTiff(data, "P1_" + uid, false);
        geoTiff(data, "P2_" + uid, false);
        Path sheet = folder.resolve("meta.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(sheet)) {
            // Only P1 has a row under the header, so P1 takes its classification, time, sensor and
            // resolution from the sheet, while P2 falls back to the task settings.
            String[][] cells = {{"文件名", "影像分类", "时相", "传感器", "分辨率"}, {"P1_" + uid, "DOM", "2023-05-01", "PMS", "2"}};
            Sheet metaSheet = workbook.createSheet("元数据");
            for (int r = 0; r < cells.length; r++) {
                Row row = metaSheet.createRow(r);
                for (int c = 0; c < cells[r].length; c++) {
                    row.createCell(c).setCellValue(cells[r][c]);
                }
            }
            workbook.write(out);
        }
        Map<String, Object> target = Map.of("datasetId", datasetId, "fileModelId", 3);
        // imageClassify "DOM/2m" is stored as "DOM_2m" for the unmatched raster. metaFileNameField
        // names the sheet column whose value is matched against data names.
        Map<String, Object> settings = Map.of("serviceId", "local", "sourceFolderPath", data.toString(), "time", "2022-01-01",
                "imageClassify", "DOM/2m", "metaFilePath", sheet.toString(), "metaFileNameField", "文件名");

        ImpTask task = runTask("ImageMosaicDatasetImportPlugin", target, settings);
        assertEquals(TaskStatusEnum.FinishedSuccessed.getValue(), task.getStatus(), task.getFailMsg());
        // Ordering by f_dataname puts P1_ before P2_, so row 0 is the sheet-matched raster and row
        // 1 the settings-only one. Snapping to 0.001 removes float noise from the shape text.
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select f_dataid, f_dataname, f_classification, f_sensor, f_resolution, "
                + "to_char(f_time, 'YYYY-MM-DD') as f_time, urihash, ST_AsText(ST_SnapToGrid(shape, 0.001)) as shape from gwmd_" + table + "_cat order by f_dataname");
        assertEquals(2, rows.size());
        //表中匹配到的行覆盖设置值，未匹配的按设置值入库，分辨率由地理坐标栅格换算为米
        assertEquals(List.of("DOM", "PMS", 2.0, "2023-05-01"), List.of(rows.get(0).get("f_classification"), rows.get(0).get("f_sensor"),
                rows.get(0).get("f_resolution"), rows.get(0).get("f_time")));
        assertEquals("DOM_2m", rows.get(1).get("f_classification"));
        assertEquals("2022-01-01", rows.get(1).get("f_time"));
        // The raster is 1 degree wide over 32 pixels, so the degree-based pixel size becomes
        // metres using 111319.49079327358 m per degree: 111319.49 / 32 ≈ 3478.73 m.
        assertEquals(111319.49079327358 / 32, (Double) rows.get(1).get("f_resolution"), 1e-6);
        for (Map<String, Object> row : rows) {
            assertEquals("POLYGON((117 40,118 40,118 41,117 41,117 40))", row.get("shape"));
            assertTrue(row.get("urihash").toString().endsWith(row.get("f_dataname") + ".tif"), row.toString());
            Map<String, Object> snapshot = jdbcTemplate.queryForMap("select f_satellite, f_image_type from gwmd_tbimg_businesssnapshot_cat where f_dataid = ?", row.get("f_dataid"));
            // Each catalog row has a business snapshot row whose satellite field holds the row's
            // classification and whose image type is the model's 21.
            assertEquals(List.of(row.get("f_classification"), 21), List.of(snapshot.get("f_satellite"), snapshot.get("f_image_type")));
            // Exactly three thumbnail rows are expected for each imported data id.
            assertEquals(3, jdbcTemplate.queryForObject("select count(*) from tbdm_thumb where data_id = ?", Integer.class, row.get("f_dataid")));
        }

        //指定元数据表而未指定名称匹配字段，任务不执行
        settings = Map.of("serviceId", "local", "sourceFolderPath", data.toString(), "time", "2022-01-01", "metaFilePath", sheet.toString());
        // This run uses the same dataset as before, so a task that stops before any import leaves
        // its two rows unchanged.
        task = runTask("ImageMosaicDatasetImportPlugin", target, settings);
        assertEquals(TaskStatusEnum.FinishedFailed.getValue(), task.getStatus());
        assertEquals("未指定元数据文件名称匹配字段！", task.getFailMsg());

        //无坐标系的栅格无法换算分辨率，该条数据入库失败
        Path plain = folder.resolve("plain");
        // A text package has no GeoTIFF, only a text file and a JPG with no coordinate system.
        // That is the per-item failure the next assertions look for.
        ImportPackages.textPackage(plain, "N_" + uid, "");
        settings = Map.of("serviceId", "local", "sourceFolderPath", plain.toString(), "time", "2022-01-01", "imageClassify", "DOM");
        task = runTask("ImageMosaicDatasetImportPlugin", target, settings);
        assertEquals(TaskStatusEnum.FinishedFailed.getValue(), task.getStatus());
        // The error is recorded on the task's first data item rather than as the task's failure
        // message.
        assertTrue(impTaskService.getTaskData(task.getId()).get(0).getErrorMsg().contains("获取分辨率失败！"), task.getFailMsg());
        // Still two rows: the failed item added nothing to the catalog.
        assertEquals(2, jdbcTemplate.queryForObject("select count(*) from gwmd_" + table + "_cat", Integer.class));
    }

    @Test
    void originalBatchFeedsEachDatasetWithItsOwnFileModelAndMetadataPlugin() throws Exception {
        // A separate model with image type 11 and file models 1 and 4, so that two datasets of the
        // same model can be fed with different file models.
        String group = (String) postJson("/datum/type/group", Map.of("name", "原始组" + uid));
        String model = (String) postJson("/datum/type/model", Map.of("pid", group, "name", "原始模型" + uid, "imageType", 11, "fileModelIdArray", List.of("1", "4")));
        String gf1 = "og" + uid;
        String text = "ot" + uid;
        List<String> datasetIds = List.of(dataset(gf1, model), dataset(text, model));
        // Two metadata plug-in rows go in as one multi-row insert. The GF1 reader gets the GF1
        // field mapping, and the common reader gets an empty '[]' mapping. Their ids "bg"+uid and
        // "bc"+uid are the configFile values passed to the task.
        jdbcTemplate.update("insert into tbimg_meta_plugin (id, pid, name, type, classname, detail) values (?, '-1', ?, 1, ?, ?), (?, '-1', ?, 1, ?, '[]')",
                "bg" + uid, "GF1" + uid, PLUGINS + "meta.gf.GF1OriginData", ImageLibrary.GF1_MAPPING,
                "bc" + uid, "文本" + uid, PLUGINS + "meta.CommonMetaDataPlugin");
        // One GF1 tar.gz delivery and one text package in the same folder. Each should land only
        // in the dataset whose file model matches it.
        ImportPackages.tarGz(folder, "GF1_" + uid, ".xml", ".jpg", ImportPackages.gf1Xml("GF1", "12"));
        ImportPackages.textPackage(folder, "TXT_" + uid, "卫星名称 ZY3\n云量 5\n");

        // datasetIdArray, fileModelIdArray and metaPluginInfoArray are read by position. The first
        // dataset pairs with file model 1 and the GF1 reader; the second pairs with file model 4
        // and the common reader.
        ImpTask task = runTask("batch.ImageOriginalBatchImportPlugin", Map.of("datasetIdArray", datasetIds, "fileModelIdArray", List.of(1, 4),
                "metaPluginInfoArray", List.of("{\"configFile\":\"bg" + uid + "\"}", "{\"configFile\":\"bc" + uid + "\"}")),
                Map.of("serviceId", "local", "sourceFolderPath", folder.toString()));
        assertEquals(TaskStatusEnum.FinishedSuccessed.getValue(), task.getStatus(), task.getFailMsg());
        // f_satellite comes from the GF1 XML for the first dataset. For the second, the ZY3 value
        // comes from the text package's key-value lines.
        assertEquals(List.of(Map.of("f_dataname", "GF1_" + uid, "f_satellite", "GF1")), jdbcTemplate.queryForList("select f_dataname, f_satellite from " + gf1));
        assertEquals(List.of(Map.of("f_dataname", "TXT_" + uid, "f_satellite", "ZY3")), jdbcTemplate.queryForList("select f_dataname, f_satellite from " + text));
        // The GF1 dataset has a snapshot row for its one delivery.
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from gwmd_" + gf1 + "_snapshot_cat", Integer.class));
    }

    @Test
    void productBatchGivesADataNameOnlyToTheFirstDatasetThatFindsIt() throws Exception {
        String first = "pa" + uid;
        String second = "pb" + uid;
        // Both datasets use the product model. The order of fileModelIdArray below decides which
        // dataset sees which kind of package first.
        List<String> datasetIds = List.of(dataset(first, productModel), dataset(second, productModel));
        //文本元数据包（键为txt）与单独的GeoTIFF（键为tif）：文本包中的tif在第二个数据集中与第一个重名，只入第一个
        geoTiff(folder, "T_" + uid, true);
        // P_ is a bare GeoTIFF beside the T_ text package, so the folder holds T_.txt, T_.jpg,
        // T_.tif and P_.tif.
        geoTiff(folder, "P_" + uid, false);

        // Empty metaPluginInfoArray entries mean neither dataset has a metadata reader.
        // Classification and time therefore come only from the settings, as the next assertions
        // show.
        ImpTask task = runTask("batch.ImageProductBatchImportPlugin", Map.of("datasetIdArray", datasetIds, "fileModelIdArray", List.of(4, 3),
                "metaPluginInfoArray", List.of("", "")), Map.of("serviceId", "local", "sourceFolderPath", folder.toString(),
                "time", "2021-06-01", "imageClassify", "DEM"));
        assertEquals(TaskStatusEnum.FinishedSuccessed.getValue(), task.getStatus(), task.getFailMsg());
        String query = "select f_dataname, f_classification, to_char(f_time, 'YYYY-MM-DD') as f_time from gwmd_%s_cat";
        // Each dataset gets exactly one row, so T_ is not imported a second time into the second
        // dataset.
        assertEquals(List.of(Map.of("f_dataname", "T_" + uid, "f_classification", "DEM", "f_time", "2021-06-01")),
                jdbcTemplate.queryForList(String.format(query, first)));
        assertEquals(List.of(Map.of("f_dataname", "P_" + uid, "f_classification", "DEM", "f_time", "2021-06-01")),
                jdbcTemplate.queryForList(String.format(query, second)));
        //带快视图的文本包在快视图目录中的范围取自栅格
        assertEquals("POLYGON((117 40,118 40,118 41,117 41,117 40))", jdbcTemplate.queryForObject("select ST_AsText(ST_SnapToGrid(c.shape, 0.001)) from gwmd_tbimg_businesssnapshot_cat c "
                + "join gwmd_" + first + "_cat d on c.f_dataid = d.f_dataid", String.class));
    }
}
