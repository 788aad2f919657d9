/*
 * Test helper that builds image datasets through the application's HTTP endpoints and import
 * tasks, then reads the data ids back from the dataset's catalog table. originals and products
 * follow the same order: create a datum type group, a model under it and a dataset of that model;
 * set up an import schema pointing at the dataset; put files in a folder of the local data source;
 * run an import task and wait for it; finally map data names to ids. Spring beans come from
 * SpringContextUtil, so a test context must already be running.
 */
package com.garralin.imagedb.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.webstore.input.service.ImpTaskService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.TranslateOptions;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Images put into the library by the tests through the program's own imports: GF1-style original
 * packages and product GeoTIFFs in a mosaic dataset.
 */
public final class ImageLibrary {
    /**
     * JSON mapping from GF1 XML element names to catalog fields. originals stores it as the detail
     * of the metadata plugin row it inserts.
     */
    public static final String GF1_MAPPING = "[{\"sourceField\":\"SatelliteID\",\"targetField\":\"f_satellite\"},"
            + "{\"sourceField\":\"ReceiveTime\",\"targetField\":\"影像采集时间\"},"
            + "{\"sourceField\":\"CloudPercent\",\"targetField\":\"f_cloud\"},"
            + "{\"sourceField\":\"TopLeftLongitude\",\"targetField\":\"图像左上角经度\"},{\"sourceField\":\"TopLeftLatitude\",\"targetField\":\"图像左上角纬度\"},"
            + "{\"sourceField\":\"TopRightLongitude\",\"targetField\":\"图像右上角经度\"},{\"sourceField\":\"TopRightLatitude\",\"targetField\":\"图像右上角纬度\"},"
            + "{\"sourceField\":\"BottomLeftLongitude\",\"targetField\":\"图像左下角经度\"},{\"sourceField\":\"BottomLeftLatitude\",\"targetField\":\"图像左下角纬度\"},"
            + "{\"sourceField\":\"BottomRightLongitude\",\"targetField\":\"图像右下角经度\"},{\"sourceField\":\"BottomRightLatitude\",\"targetField\":\"图像右下角纬度\"}]";

    private ImageLibrary() {
    }

    /**
     * Imports {name}.tar.gz packages (satellite per name) into a new original-image dataset and
     * answers name → data id, and the dataset id under "".
     */
    public static Map<String, String> originals(ImageDbTestBase test, String uid, Map<String, String> satelliteByName) throws Exception {
        // Names carry uid so that reruns against the same database do not collide.
        String group = (String) test.postJson("/datum/type/group", Map.of("name", "订单组" + uid));
        String model = (String) test.postJson("/datum/type/model", Map.of("pid", group, "name", "订单模型" + uid, "imageType", 11, "fileModelIdArray", List.of("1")));
        String datasetId = (String) test.postJson("/datasource/datum/image/dataset", Map.of("dsKey", "imagedb", "name", "o" + uid, "datumTypeModelId", model));
        // The metadata plugin row is written directly with JDBC. Its id, "o" + uid, is the
        // configFile that the schema below refers to, so the row must exist before the import task
        // runs.
        bean(JdbcTemplate.class).update("insert into tbimg_meta_plugin (id, pid, name, type, classname, detail) values (?, '-1', ?, 1, ?, ?)",
                "o" + uid, "订单" + uid, "com.garralin.imagedb.input.plugin.meta.gf.GF1OriginData", GF1_MAPPING);
        test.postJson("/platform/import/schema", Map.of("name", "订单" + uid, "pluginClassName", "com.garralin.imagedb.input.plugin.ImageDatasetImportPlugin",
                "paramValues", Map.of("datasetId", datasetId, "fileModelId", 1, "metaPluginInfo", "{\"configFile\":\"o" + uid + "\"}")));
        // Packages go under the folder of the local data source, where the import task reads them
        // from.
        Path folder = Paths.get(bean(DataSourceManager.class).getDataSourceDetail("local").getUrl(), "order-" + uid);
        for (Map.Entry<String, String> e : satelliteByName.entrySet()) {
            ImportPackages.tarGz(folder, e.getKey(), ".xml", ".jpg", ImportPackages.gf1Xml(e.getValue(), "5"));
        }
        runTask(test, "订单" + uid, folder);
        // The dataset is named "o" + uid, and dataIds finds its catalog by that name.
        Map<String, String> ids = dataIds("o" + uid);
        ids.put("", datasetId);
        return ids;
    }

    /**
     * Product GeoTIFFs (117..118 E, 40..41 N) imported into a new product (mosaic) dataset; answers
     * name → data id, and the dataset id under "".
     */
    public static Map<String, String> products(ImageDbTestBase test, String uid, String... names) throws Exception {
        String group = (String) test.postJson("/datum/type/group", Map.of("name", "成果组" + uid));
        String model = (String) test.postJson("/datum/type/model", Map.of("pid", group, "name", "成果模型" + uid, "imageType", 21, "fileModelIdArray", List.of("3")));
        String datasetId = (String) test.postJson("/datasource/datum/image/dataset", Map.of("dsKey", "imagedb", "name", "p" + uid, "datumTypeModelId", model));
        Path folder = Paths.get(bean(DataSourceManager.class).getDataSourceDetail("local").getUrl(), "product-" + uid);
        Path work = Files.createTempDirectory("tif");
        Files.createDirectories(folder);
        for (String name : names) {
            ImportPackages.textPackage(work, name, "");
            // Only the JPG made by textPackage is used. GDAL copies it into the import folder as a
            // GeoTIFF in EPSG:4326, with its upper-left corner at 117 E 41 N and its lower-right
            // corner at 118 E 40 N.
            Dataset jpg = gdal.Open(work.resolve(name + ".jpg").toString(), gdalconstConstants.GA_ReadOnly);
            // Calling delete() on the translated dataset closes it, which writes the file out
            // before the import reads it.
            gdal.Translate(folder.resolve(name + ".tif").toString(), jpg,
                    new TranslateOptions(gdal.ParseCommandLine("-of GTiff -a_srs EPSG:4326 -a_ullr 117 41 118 40"))).delete();
            jpg.delete();
        }
        Number schemaId = (Number) test.postJson("/platform/import/schema", Map.of("name", "成果" + uid,
                "pluginClassName", "com.garralin.imagedb.input.plugin.ImageMosaicDatasetImportPlugin",
                "paramValues", Map.of("datasetId", datasetId, "fileModelId", 3)));
        Map<String, String> settings = Map.of("serviceId", "local", "sourceFolderPath", folder.toString(), "time", "2023-05-01", "imageClassify", "DOM");
        // startTask true makes the task start at once; its settings go as a JSON string.
        Long taskId = ((Number) test.postJson("/platform/import/task", Map.of("name", "成果" + uid, "schemaId", schemaId,
                "sourceParams", "{}", "settingParams", JSONObject.toJSONString(settings), "startTask", true))).longValue();
        // Waits up to 60000 ms and fails the test if the task has not finished by then.
        assertTrue(bean(ImpTaskService.class).waitForTask(taskId, 60000));
        Map<String, String> ids = dataIds("p" + uid);
        ids.put("", datasetId);
        return ids;
    }

    private static void runTask(ImageDbTestBase test, String schemaName, Path folder) throws Exception {
        // This endpoint answers the task id as a string, while /platform/import/task answers a
        // number.
        Long taskId = Long.valueOf((String) test.postJson("/import/image/task/create", Map.of("schemaName", schemaName, "dataPath", folder.toString())));
        assertTrue(bean(ImpTaskService.class).waitForTask(taskId, 60000));
    }

    private static Map<String, String> dataIds(String table) {
        Map<String, String> ids = new HashMap<>();
        // The catalog is either the table named after the dataset or gwmd_<name>_cat. Sorting
        // picks gwmd_ first when both exist, since 'g' comes before 'o' and 'p'. If neither
        // exists, get() throws NoSuchElementException.
        String catalog = bean(JdbcTemplate.class).queryForList("select table_name from information_schema.tables where table_name in (?, ?)",
                String.class, table, "gwmd_" + table + "_cat").stream().sorted().findFirst().get();
        // If two rows share a data name, the id read last is kept.
        bean(JdbcTemplate.class).queryForList("select f_dataname, f_dataid from " + catalog)
                .forEach(row -> ids.put((String) row.get("f_dataname"), (String) row.get("f_dataid")));
        return ids;
    }

    private static <T> T bean(Class<T> type) {
        return SpringContextUtil.getBean(type);
    }
}
