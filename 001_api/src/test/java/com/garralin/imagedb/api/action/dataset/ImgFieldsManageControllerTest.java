/*
 * Tests the field dictionary under /field/manage. One test takes a group through adding two
 * fields, an edit, a reorder, detail and tree reads, a JSON export, a JSON import and a deletion,
 * checking each result through the API. The other checks that an upload without a .json suffix is
 * refused.
 */
package com.garralin.imagedb.api.action.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.imagedb.api.ImageDbTestBase;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/**
 * The field dictionary through /field/manage.
 */
class ImgFieldsManageControllerTest extends ImageDbTestBase {
    private final String uid = Long.toString(System.nanoTime(), 36);

    @Test
    void groupFieldsEditMoveExportImportDelete() throws Exception {
        String group = (String) postJson("/field/manage/group", Map.of("name", "分组" + uid));
        String a = (String) postJson("/field/manage/add", Map.of("pid", group, "name", "f_a" + uid, "aliasName", "A", "fieldType", 7, "length", 20));
        String b = (String) postJson("/field/manage/add", Map.of("pid", group, "name", "f_b" + uid, "aliasName", "B", "fieldType", 2));
        // The edit sends the full field again, changing only the alias and raising the length from
        // 20 to 40.
        postJson("/field/manage/edit", Map.of("id", a, "name", "f_a" + uid, "aliasName", "A2", "fieldType", 7, "length", 40));
        // Moving b to order 0 within the same group puts it ahead of a in the tree.
        call(post("/field/manage/move").param("id", b).param("pid", group).param("order", "0"));

        JSONObject detailA = (JSONObject) getOk("/field/manage/detail?id=" + a);
        assertEquals("A2", detailA.getString("aliasName"));
        assertEquals(40, detailA.getIntValue("length"));
        JSONArray children = ((JSONArray) getOk("/field/manage/tree?keyword=" + uid)).getJSONObject(0).getJSONArray("children");
        assertEquals(b, children.getJSONObject(0).getString("id"));
        assertEquals(a, children.getJSONObject(1).getString("id"));

        String exported = mvc.perform(get("/field/manage/export/json")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertTrue(exported.contains("f_a" + uid));
        // The export carries user fields such as f_a but not system fields such as F_DATAID.
        assertTrue(!exported.contains("F_DATAID"), "system fields are not exported");

        // Imported JSON mirrors the tree: a group entry with isGroup true whose children are
        // fields with isGroup false.
        String imported = "[{\"name\":\"导入" + uid + "\",\"isGroup\":true,\"children\":[{\"name\":\"f_c" + uid + "\",\"aliasName\":\"C\",\"fieldType\":5,\"isGroup\":false}]}]";
        JSONObject answer = call(multipart("/field/manage/import/json").file(new MockMultipartFile("file", "fields.json", "application/json", imported.getBytes(StandardCharsets.UTF_8))));
        assertEquals(true, answer.get("body"));
        JSONArray importedTree = (JSONArray) getOk("/field/manage/tree?keyword=f_c" + uid);
        assertEquals("f_c" + uid, importedTree.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("name"));

        assertEquals(1, call(post("/field/manage/del").param("ids", b)).getIntValue("body"));
        // After b is deleted, the first group in the keyword tree keeps only a.
        assertEquals(1, ((JSONArray) getOk("/field/manage/tree?keyword=" + uid)).getJSONObject(0).getJSONArray("children").size());
    }

    @Test
    void uploadOfAnotherSuffixIsRefusedByTheCheck() throws Exception {
        JSONObject answer = call(multipart("/field/manage/import/json").file(new MockMultipartFile("file", "fields.txt", "text/plain", "[]".getBytes())));
        // This refusal arrives as errCode 400 inside the JSON envelope, read through call, not as
        // an HTTP status.
        assertEquals(400, answer.getIntValue("errCode"));
        assertEquals("不支持的文件格式", answer.getString("msg"));
    }
}
