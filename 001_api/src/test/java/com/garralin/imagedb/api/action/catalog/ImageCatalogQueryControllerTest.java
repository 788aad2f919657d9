/*
 * Builds a sample dataset through the type and dataset endpoints, attaches it to a catalogue node
 * with the node service, inserts rows with JDBC, and queries the node's sample endpoints. A
 * tile-sample model (type 41) answers its tile file as Base64, and the image-sample query refuses
 * it. An image-sample model (type 31) answers its data id and the image rows of its img sub-table
 * that carry that same data id.
 */
package com.garralin.imagedb.api.action.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeService;
import com.garralin.imagedb.api.ImageDbTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The sample detail of a catalogue node, for a tile sample and an image sample.
 */
class ImageCatalogQueryControllerTest extends ImageDbTestBase {
    /**
     * A base-36 nanosecond stamp makes group, model, table and catalogue names unique for each
     * run.
     */
    private final String uid = Long.toString(System.nanoTime(), 36);

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private AppCatalogNodeService appCatalogNodeService;

    /**
     * A sample dataset of the given type behind a catalogue node (an image-sample model gets its
     * img, range and label sub-models from the program): {nodeId, table}.
     */
    private String[] sampleNode(int imageType) throws Exception {
        // Each call's returned id feeds the next one, from group to model to dataset. The table
        // name given to the dataset is the one the tests then write to directly.
        String group = (String) postJson("/datum/type/group", Map.of("name", "样本组" + imageType + uid));
        String model = (String) postJson("/datum/type/model", Map.of("pid", group, "name", "样本" + imageType + uid, "imageType", imageType, "fileModelIdArray", List.of("1")));
        String table = "s" + imageType + uid;
        String datasetId = (String) postJson("/datasource/datum/image/dataset", Map.of("dsKey", "imagedb", "name", table, "datumTypeModelId", model));
        // The node goes into catalogue "c"+uid with a null second argument. Element 0 of the
        // result is the node id and element 1 is the dataset's table.
        return new String[]{appCatalogNodeService.addDataNode("c" + uid, null, table, datasetId), table};
    }

    @Test
    void aTileSampleNodeAnswersItsTilesAndRefusesTheImageSampleQuery() throws Exception {
        String[] node = sampleNode(41);
        Path tile = Files.createTempFile("tile", ".jpg");
        Files.write(tile, new byte[]{1, 2, 3});
        // The x2path column points at a real temporary file holding the bytes 1, 2, 3. The
        // expected imageBase64 is the encoding of exactly those bytes, so the endpoint must read
        // the file.
        jdbcTemplate.update("insert into " + node[1] + " (f_dataid, x2path) values (?, ?)", "d" + uid, tile.toString());
        // The insert leaves objectid to the table. The fresh table holds this one row, so
        // queryForObject reads back exactly one id.
        String objectId = jdbcTemplate.queryForObject("select objectid::text from " + node[1], String.class);

        JSONArray tiles = (JSONArray) getOk("/image/catalog/query/tile/sample?nodeId=" + node[0] + "&objectId=" + objectId);
        assertEquals(1, tiles.size());
        assertEquals("x2", tiles.getJSONObject(0).getString("type"));
        assertEquals(Base64.getEncoder().encodeToString(new byte[]{1, 2, 3}), tiles.getJSONObject(0).getString("imageBase64"));
        // The same node is queried as an image sample; a tile-sample dataset is refused with a
        // message.
        JSONObject refused = call(get("/image/catalog/query/image/sample")
                .param("nodeId", node[0]).param("objectId", objectId));
        assertEquals("目录节点关联的不是影像样本影像数据集！", refused.getString("msg"));
    }

    @Test
    void anImageSampleNodeAnswersItsImagesAndRenders() throws Exception {
        String[] node = sampleNode(31);
        jdbcTemplate.update("insert into " + node[1] + " (f_dataid) values (?)", "d" + uid);
        // The img sub-table gwmd_<table>_img_cat exists because the program creates it for a
        // type-31 model. Two of its rows carry "d"+uid and one carries "e"+uid.
        jdbcTemplate.update("insert into gwmd_" + node[1] + "_img_cat (f_dataid) values (?), (?), (?)", "d" + uid, "d" + uid, "e" + uid);
        String objectId = jdbcTemplate.queryForObject("select objectid::text from " + node[1], String.class);

        JSONObject sample = (JSONObject) getOk("/image/catalog/query/image/sample?nodeId=" + node[0] + "&objectId=" + objectId);
        assertEquals("d" + uid, sample.getString("dataId"));
        // A count of 2 shows that images are matched to the sample by its data id, so the "e" row
        // is excluded.
        assertEquals(2, sample.getJSONArray("imageObjectIdList").size());
    }
}
