package com.garralin.imagedb.api.action.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.imagedb.api.ImageDbTestBase;
import com.garralin.imagedb.api.ImportPackages;
import com.garralin.imagedb.input.component.ImageAutomaticSchedule;
import com.garralin.webstore.input.service.ImpTaskService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Job 36: newly archived original images are pushed to the production service once.
 */
class ImageAutomaticScheduleTest extends ImageDbTestBase {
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
        String group = (String) postJson("/datum/type/group", Map.of("name", "推送组" + uid));
        String model = (String) postJson("/datum/type/model", Map.of("pid", group, "name", "推送模型" + uid, "imageType", 11, "fileModelIdArray", List.of("1")));
        String datasetId = (String) postJson("/datasource/datum/image/dataset", Map.of("dsKey", "imagedb", "name", "p" + uid, "datumTypeModelId", model));
        jdbcTemplate.update("insert into tbimg_meta_plugin (id, pid, name, type, classname, detail) values (?, '-1', ?, 1, ?, ?)",
                "g" + uid, "GF1" + uid, "com.garralin.imagedb.input.plugin.meta.gf.GF1OriginData", ImageImportTaskControllerTest.GF1_MAPPING);
        postJson("/platform/import/schema", Map.of("name", "推送" + uid, "pluginClassName", "com.garralin.imagedb.input.plugin.ImageDatasetImportPlugin",
                "paramValues", Map.of("datasetId", datasetId, "fileModelId", 1, "metaPluginInfo", "{\"configFile\":\"g" + uid + "\"}")));
        Path folder = Paths.get(dataSourceManager.getDataSourceDetail("local").getUrl(), "push-" + uid);
        ImportPackages.tarGz(folder, "GF1_" + uid, ".xml", ".jpg", ImportPackages.gf1Xml("GF1", "12"));
        Long taskId = Long.valueOf((String) postJson("/import/image/task/create", Map.of("schemaName", "推送" + uid, "dataPath", folder.toString())));
        assertTrue(impTaskService.waitForTask(taskId, 60000));
        String dataId = jdbcTemplate.queryForObject("select f_dataid from p" + uid, String.class);

        ReflectionTestUtils.invokeMethod(imageAutomaticSchedule, "executeTask");

        JSONObject pushed = productServiceReceived("unattendedSource").stream()
                .flatMap(body -> ((JSONObject) body).getJSONArray("originalDataArray").stream())
                .map(data -> (JSONObject) data).filter(data -> dataId.equals(data.getString("dataId"))).findFirst().orElseThrow();
        assertEquals("GF1_" + uid, pushed.getString("dataName"));
        assertFalse(pushed.getJSONArray("files").isEmpty());
        assertTrue(pushed.getJSONArray("files").getString(0).endsWith("GF1_" + uid + ".tar.gz"), pushed.toString());
        assertEquals(1, jdbcTemplate.queryForObject("select f_is_push from gwmd_tbimg_businesssnapshot_cat where f_dataid = ?", Integer.class, dataId));
    }
}
