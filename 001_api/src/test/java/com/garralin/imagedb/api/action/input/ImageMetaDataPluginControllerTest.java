/*
 * Walks one metadata plugin configuration through the /import/metadata/plugin endpoints. It is
 * added, renamed, saved with the GF1 class and one field mapping, given a second mapping from an
 * uploaded text file, and checked against a GF1 XML written under the local data source. It is
 * then listed, copied into a second configuration, exported to bytes and imported back as a third,
 * and all three are deleted. A second test checks the error messages for an unknown id on update
 * and copy and for a non-JSON upload.
 */
package com.garralin.imagedb.api.action.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.imagedb.api.ImageDbTestBase;
import com.garralin.imagedb.api.ImportPackages;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Metadata plug-in configurations (list, add, edit, save, map, check, copy, export,
 * import, delete) and the plug-in list.
 */
class ImageMetaDataPluginControllerTest extends ImageDbTestBase {
    private static final String GF1 = "com.garralin.imagedb.input.plugin.meta.gf.GF1OriginData";
    /**
     * A base-36 nanosecond stamp so the keyword search finds only the configuration of this run.
     */
    private final String uid = Long.toString(System.nanoTime(), 36);

    @Autowired
    private DataSourceManager dataSourceManager;

    /**
     * Reads a configuration through the detail endpoint and returns it as a JSON object.
     */
    private JSONObject detail(String id) throws Exception {
        return (JSONObject) getOk("/import/metadata/plugin/detail?id=" + id);
    }

    @Test
    void aConfigurationIsEditedMappedCheckedCopiedExportedAndImported() throws Exception {
        String id = (String) postJson("/import/metadata/plugin/add", Map.of("name", "配置" + uid, "desc", "d"));
        postJson("/import/metadata/plugin/update", Map.of("id", id, "name", "GF1配置" + uid, "desc", "高分一号"));
        postJson("/import/metadata/plugin/save", Map.of("id", id, "name", "GF1配置" + uid, "desc", "高分一号", "pluginClassname", GF1,
                "fieldMapping", List.of(Map.of("sourceField", "SatelliteID", "targetField", "f_satellite"))));
        // The uploaded line "CloudPercent f_cloud" is added to the one saved mapping, giving 2
        // mappings.
        JSONObject mapped = call(multipart("/import/metadata/plugin/import/mapping").file(new MockMultipartFile("mappingFile", "m.txt",
                "text/plain", "CloudPercent f_cloud\n".getBytes(StandardCharsets.UTF_8))).param("id", id)).getJSONObject("body");
        assertEquals(2, mapped.getJSONArray("fieldMapping").size());

        Path gf1 = Files.createDirectories(Paths.get(dataSourceManager.getDataSourceDetail("local").getUrl(), "meta-" + uid)).resolve("GF1.xml");
        Files.write(gf1, ImportPackages.gf1Xml("GF1", "12").getBytes(StandardCharsets.UTF_8));
        // The check returns one entry per mapping in mapping order: the satellite GF1, then the
        // cloud value 12 from the XML written above.
        JSONArray checked = (JSONArray) getOk("/import/metadata/plugin/check?id=" + id + "&metaFilePath=" + gf1);
        assertEquals("GF1", checked.getJSONObject(0).getString("checkResult"));
        assertEquals("12", checked.getJSONObject(1).getString("checkResult"));

        assertEquals(1, ((JSONArray) getOk("/import/metadata/plugin/config/list?keyword=" + uid)).size());
        // The plug-in list embeds the configuration id as configFile, the same form the import
        // schemas use in metaPluginInfo.
        assertTrue(getOk("/import/metadata/plugin/list").toString().contains("\"configFile\":\"" + id + "\""));
        assertTrue(getOk("/import/metadata/plugin/plugin/list").toString().contains(GF1));

        String target = (String) postJson("/import/metadata/plugin/add", Map.of("name", "目标" + uid, "desc", ""));
        // The target keeps its own name but takes over the source's plugin class and both
        // mappings.
        postJson("/import/metadata/plugin/copy", Map.of("sourceId", id, "targetId", target));
        assertEquals("目标" + uid, detail(target).getString("name"));
        assertEquals(GF1, detail(target).getString("pluginClassname"));
        assertEquals(2, detail(target).getJSONArray("fieldMapping").size());

        // The export is read through mvc directly, because its response is the file bytes rather
        // than a JSON envelope.
        byte[] exported = mvc.perform(get("/import/metadata/plugin/export").param("id", id)).andReturn().getResponse().getContentAsByteArray();
        JSONObject imported = call(multipart("/import/metadata/plugin/import").file(new MockMultipartFile("file", "p.json", "application/json", exported)));
        // The import creates a new configuration and returns its id, with the exported name and
        // mappings.
        String copy = imported.getString("body");
        assertEquals("GF1配置" + uid, detail(copy).getString("name"));
        assertEquals(2, detail(copy).getJSONArray("fieldMapping").size());

        for (String each : List.of(id, target, copy)) {
            postJson("/import/metadata/plugin/delete?id=" + each, Map.of());
        }
        // After deletion the detail request answers with the msg 元数据插件不存在 instead of a body.
        assertEquals("元数据插件不存在", call(get("/import/metadata/plugin/detail").param("id", id)).getString("msg"));
    }

    @Test
    void unknownConfigurationsAndNonJsonFilesAreRefused() throws Exception {
        JSONObject answer = call(post("/import/metadata/plugin/update").contentType(MediaType.APPLICATION_JSON)
                .content(JSONObject.toJSONString(Map.of("id", "无此配置" + uid, "name", "x"))));
        assertEquals("元数据插件不存在", answer.getString("msg"));
        answer = call(post("/import/metadata/plugin/copy").contentType(MediaType.APPLICATION_JSON)
                .content(JSONObject.toJSONString(Map.of("sourceId", "无此配置" + uid, "targetId", "x"))));
        assertEquals("待复制元数据插件不存在", answer.getString("msg"));
        // A one-byte upload named p.txt is refused as a wrong file format.
        answer = call(multipart("/import/metadata/plugin/import").file(new MockMultipartFile("file", "p.txt", "text/plain", new byte[]{1})));
        assertEquals("文件格式有误", answer.getString("msg"));
    }
}
