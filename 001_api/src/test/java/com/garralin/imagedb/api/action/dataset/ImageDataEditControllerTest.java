/*
 * For each test, builds a model whose satellite and cloud fields are made editable, an image
 * dataset table, three images and one order image for the first image. Each image is mirrored in
 * the snapshot, thumbnail and auto-scan tables. One test edits image 1 and checks that the new
 * values reach the dataset table, the snapshot and the order image. The other recycles images 2
 * and 3 through the dataset route and the catalogue route, lists them, restores 2, deletes 3 for
 * good, and checks that 3's rows are gone from all four tables.
 */
package com.garralin.imagedb.api.action.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.imagedb.api.ImageDbTestBase;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Edit and recycle one image, the recycle bin, order images following an edit, and the clean-up
 * after a permanent delete.
 */
class ImageDataEditControllerTest extends ImageDbTestBase {
    private final String uid = Long.toString(System.nanoTime(), 36);
    private String table;
    private String datasetId;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void datasetWithImages() throws Exception {
        String group = (String) postJson("/datum/type/group", Map.of("name", "编辑组" + uid));
        String model = (String) postJson("/datum/type/model", Map.of("pid", group, "name", "编辑模型" + uid, "imageType", 11, "fileModelIdArray", List.of("1")));
        JSONArray fields = ((JSONObject) getOk("/datum/type/detail?id=" + model)).getJSONArray("fields");
        // The update addresses fields by id, so the ids of the f_satellite and f_cloud fields are
        // looked up by name. get() throws if the model has no such field.
        String satellite = fields.stream().map(f -> (JSONObject) f).filter(f -> f.getString("name").equals("f_satellite")).findFirst().get().getString("id");
        String cloud = fields.stream().map(f -> (JSONObject) f).filter(f -> f.getString("name").equals("f_cloud")).findFirst().get().getString("id");
        postJson("/datum/type/model/fields", Map.of("id", model, "updateFields", List.of(Map.of("id", satellite, "aliasName", "卫星", "canEdit", true),
                Map.of("id", cloud, "aliasName", "云量", "canEdit", true))));
        table = "e" + uid;
        datasetId = (String) postJson("/datasource/datum/image/dataset", Map.of("dsKey", "imagedb", "name", table, "datumTypeModelId", model));
        for (int i = 1; i <= 3; i++) {
            String dataId = uid + i;
            // objectid is set explicitly to 1 to 3, so requests can name images as "1", "2" and
            // "3"; the data ids are uid+1 to uid+3.
            jdbcTemplate.update("insert into " + table + " (objectid, f_dataid, f_dataname, f_satellite, f_flag) values (?, ?, ?, 'GF1', 0)", i, dataId, "img" + i);
            jdbcTemplate.update("insert into gwmd_tbimg_businesssnapshot_cat (f_dataid, f_satellite, f_datasize, f_image_dataset_id, category, f_flag) values (?, 'GF1', 1024, ?, 1, 0)", dataId, datasetId);
            jdbcTemplate.update("insert into tbdm_thumb (data_id, size, image) values (?, 64, ?)", dataId, new byte[]{1});
            jdbcTemplate.update("insert into tbimg_auto_scan_datum (data_path, data_id) values (?, ?)", "/scan/" + dataId, dataId);
        }
        // The single order image has f_id uid and points at the first image only.
        jdbcTemplate.update("insert into tbimg_order_img (f_id, f_orderid, f_satellite, f_dataid) values (?, 'o', 'GF1', ?)", uid, uid + 1);
    }

    /**
     * Returns the first column of the first row as a string, or null when no row matches. A
     * missing row then asserts as null instead of throwing, as queryForObject does on an empty
     * result.
     */
    private String value(String sql, Object... args) {
        List<String> values = jdbcTemplate.queryForList(sql, String.class, args);
        return values.isEmpty() ? null : values.get(0);
    }

    @Test
    void editUpdatesTheImageItsSnapshotAndOrderImages() throws Exception {
        postJson("/datasource/datum/image/data/edit", Map.of("datasetId", datasetId, "objectId", "1", "data", Map.of("f_satellite", "GF1B", "f_cloud", 12.5)));

        assertEquals("GF1B", value("select f_satellite from " + table + " where objectid = 1"));
        assertEquals("GF1B", value("select f_satellite from gwmd_tbimg_businesssnapshot_cat where f_dataid = ?", uid + 1));
        assertEquals("GF1B", value("select f_satellite from tbimg_order_img where f_id = ?", uid));
        // The cloud value 12.5 reads back from the order image as "12".
        assertEquals("12", value("select f_cloud from tbimg_order_img where f_id = ?", uid));
    }

    @Test
    void recycledImagesAreListedRestoredAndDeletedForGood() throws Exception {
        postJson("/datasource/datum/image/data/recycle", Map.of("datasetId", datasetId, "objectId", "2"));
        // A catalogue node over the dataset lets image 3 be recycled through the catalogue route
        // instead of the dataset route.
        String node = (String) postJson("/platform/app/catalog/node?appCatalogId=c" + uid + "&nodeName=n&datasetId=" + datasetId, Map.of());
        postJson("/catalog/image/data/recycle", Map.of("nodeId", node, "objectId", "3"));
        // Recycling sets the snapshot category to 99; the restore below sets it back to 1.
        assertEquals("99", value("select category from gwmd_tbimg_businesssnapshot_cat where f_dataid = ?", uid + 2));

        // The keyword is the table name; the first folder's first child must be this dataset.
        JSONArray folders = ((JSONObject) getOk("/recycle/catalog/tree?keyword=" + table)).getJSONArray("children");
        assertEquals(datasetId, folders.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("datasetId"));
        JSONObject recycled = (JSONObject) getOk("/recycle/query?datasetId=" + datasetId + "&pageIndex=0&rows=10");
        // Both recycle routes put their image in the bin, so objectIds 2 and 3 are listed
        // together.
        assertEquals(List.of(2, 3), recycled.getJSONArray("data").stream().map(f -> ((JSONObject) f).getIntValue("objectId")).sorted().toList());

        postJson("/recycle/restore", Map.of("datasetId", datasetId, "objectIdList", List.of("2")));
        assertEquals("0", value("select f_flag from " + table + " where objectid = 2"));
        assertEquals("1", value("select category from gwmd_tbimg_businesssnapshot_cat where f_dataid = ?", uid + 2));

        // deleteFile false removes the rows of image 3 without asking for its files to be deleted.
        postJson("/recycle/delete", Map.of("datasetId", datasetId, "objectIdList", List.of("3"), "deleteFile", false));
        assertEquals(null, value("select f_dataid from " + table + " where objectid = 3"));
        assertEquals(null, value("select f_dataid from gwmd_tbimg_businesssnapshot_cat where f_dataid = ?", uid + 3));
        assertEquals(null, value("select data_id from tbdm_thumb where data_id = ?", uid + 3));
        assertEquals(null, value("select data_id from tbimg_auto_scan_datum where data_id = ?", uid + 3));
        // After 2 is restored and 3 deleted, nothing from this dataset is left recycled; the query
        // is sent without paging parameters.
        assertTrue(((JSONObject) getOk("/recycle/query?datasetId=" + datasetId)).getJSONArray("data").isEmpty());
    }
}
