/*
 * Tests image type models under /datum/type and the guards that block deleting what a model uses.
 * Before each test, fieldsAndFileModel adds a field group with two fields through the API and
 * inserts a file model row directly. createModel then builds a type group and a model that links
 * that file model and both fields under new aliases. One test follows a model from its detail,
 * where system fields appear beside the two added fields, through field edits, Excel export, a
 * move to the root and deletion. The other checks that the field and file model in use refuse
 * deletion.
 */
package com.garralin.imagedb.api.action.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.config.service.FileModelService;
import com.garralin.imagedb.api.ImageDbTestBase;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Image type models through /datum/type and their deletion guards.
 */
class ImgDatumTypeControllerTest extends ImageDbTestBase {
    private final String uid = Long.toString(System.nanoTime(), 36);
    private String fieldA;
    private String fieldB;
    private Long fileModelId;

    @Autowired
    private FileModelService fileModelService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void fieldsAndFileModel() throws Exception {
        String group = (String) postJson("/field/manage/group", Map.of("name", "类型字段" + uid));
        // fieldA is a fieldType 7 field with length 20, and fieldB a fieldType 5 field without a
        // length.
        fieldA = (String) postJson("/field/manage/add", Map.of("pid", group, "name", "f_ta" + uid, "aliasName", "TA", "fieldType", 7, "length", 20));
        fieldB = (String) postJson("/field/manage/add", Map.of("pid", group, "name", "f_tb" + uid, "aliasName", "TB", "fieldType", 5));
        // abs of the remainder lies in 0 to 999,999,999, so the id always falls between 1000 and
        // 1,000,000,999.
        fileModelId = Math.abs(System.nanoTime() % 1_000_000_000L) + 1000;
        jdbcTemplate.update("insert into tbdm_file_model (id, name) values (?, ?)", fileModelId, "模型" + uid);
    }

    private String createModel() throws Exception {
        String group = (String) postJson("/datum/type/group", Map.of("name", "类型组" + uid));
        return (String) postJson("/datum/type/model", Map.of("pid", group, "name", "模型" + uid, "imageType", 11,
                "fileModelIdArray", List.of(fileModelId.toString()),
                "fieldArray", List.of(Map.of("fieldId", fieldA, "aliasName", "甲"), Map.of("fieldId", fieldB, "aliasName", "乙"))));
    }

    @Test
    void modelWithSystemFieldsIsListedEditedExportedAndDeleted() throws Exception {
        String model = createModel();

        JSONObject detail = (JSONObject) getOk("/datum/type/detail?id=" + model);
        List<String> names = detail.getJSONArray("fields").stream().map(f -> ((JSONObject) f).getString("name")).toList();
        // Besides the two linked fields, the detail lists system fields, some upper case and some
        // lower case, which the model never asked for.
        assertTrue(names.containsAll(List.of("F_DATAID", "F_DATANAME", "f_satellite", "f_product_time", "f_ta" + uid, "f_tb" + uid)), names.toString());
        // F_DATANAME is both the default name field and the sole identify field.
        assertEquals("F_DATANAME", detail.getString("datumNameField"));
        assertEquals(List.of("F_DATANAME"), detail.getJSONArray("identifyFields").toJavaList(String.class));
        assertEquals(fileModelId, detail.getJSONArray("fileModels").getJSONObject(0).getLong("id"));
        assertTrue(((JSONArray) getOk("/datum/type/list?keyword=" + uid)).getJSONObject(0).getString("id").equals(model));
        // The tree search returns the type group at the top with the model as its first child.
        assertEquals(model, ((JSONArray) getOk("/datum/type/tree?keyword=模型" + uid)).getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("id"));

        // These are the ids of the entries in the detail's fields array, which the fields endpoint
        // expects in deleteFieldIds and updateFields.
        String fieldBRow = rowId(detail, "f_tb" + uid);
        String nameRow = rowId(detail, "F_DATANAME");
        // One request both drops fieldB from the model and renames the name field, keeping its
        // name and identify flags.
        postJson("/datum/type/model/fields", Map.of("id", model, "deleteFieldIds", List.of(fieldBRow),
                "updateFields", List.of(Map.of("id", nameRow, "aliasName", "名称改", "datumName", true, "identify", true))));
        JSONObject changed = (JSONObject) getOk("/datum/type/detail?id=" + model);
        assertEquals(null, rowId(changed, "f_tb" + uid));
        // The test relies on F_DATANAME staying second in the fields order, right after F_DATAID.
        assertEquals("名称改", changed.getJSONArray("fields").getJSONObject(1).getString("aliasName"));

        byte[] excel = mvc.perform(get("/datum/type/export/fields/excel").param("id", model)).andReturn().getResponse().getContentAsByteArray();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(excel))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("字段名称", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("F_DATAID", sheet.getRow(1).getCell(0).getStringCellValue());
            // The header sits in row 0, and F_DATAID is the first data row; column 5 holds its
            // expected yes/no text.
            assertEquals("否", sheet.getRow(1).getCell(5).getStringCellValue());
        }

        // moved without a parent, the model goes to the root and the tree is still built
        call(post("/datum/type/move").param("id", model).param("order", "0"));
        assertEquals(model, ((JSONArray) getOk("/datum/type/tree?keyword=模型" + uid)).getJSONObject(0).getString("id"));

        // Deletion answers with the count of removed models, and the keyword list is empty
        // afterwards.
        assertEquals(1, call(post("/datum/type/del").param("id", model)).getIntValue("body"));
        assertEquals(0, ((JSONArray) getOk("/datum/type/list?keyword=" + uid)).size());
    }

    private static String rowId(JSONObject detail, String name) {
        // Returns null when no field has the name, which is how the test shows that fieldB was
        // removed.
        return detail.getJSONArray("fields").stream().map(f -> (JSONObject) f)
                .filter(f -> f.getString("name").equals(name)).map(f -> f.getString("id")).findFirst().orElse(null);
    }

    @Test
    void fieldAndFileModelInUseCannotBeDeleted() throws Exception {
        createModel();

        JSONObject answer = call(post("/field/manage/del").param("ids", fieldA));
        // The message names the field in brackets, and the row is still in tbimg_field afterwards.
        assertEquals("字段[f_ta" + uid + "]已被影像类型模型使用，不允许删除！", answer.getString("msg"));
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from tbimg_field where id = ?", Integer.class, fieldA));

        // The service refuses by throwing a RuntimeException. The bracketed name in its message is
        // one that both the type model and the file model carry in this test.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> fileModelService.deleteFileModel(fileModelId));
        assertTrue(refused.getMessage().contains("[模型" + uid + "]"), refused.getMessage());
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from tbdm_file_model where id = ?", Integer.class, fileModelId));
    }
}
