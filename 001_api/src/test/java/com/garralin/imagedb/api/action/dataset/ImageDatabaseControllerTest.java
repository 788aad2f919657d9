/*
 * Tests image datasets end to end: each test posts requests through the HTTP layer, reads the
 * database directly with JdbcTemplate and asks the platform services for dataset detail. Before
 * every test, typeModels creates one type group holding two models, one with imageType 11 and one
 * with imageType 21, and create() builds datasets against either of them. Every name carries this
 * instance's uid, so keyword filters and table lookups see only the rows of the current test and
 * never leftovers from earlier runs.
 */
package com.garralin.imagedb.api.action.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.catalog.dto.res.ResCatalogDataNodeDTO;
import com.garralin.adf.dms.catalog.service.impl.ResCatalogNodeService;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.imagedb.api.ImageDbTestBase;
import com.garralin.imagedb.dataset.dto.dataset.ImageGeoDatasetDTO;
import com.garralin.imagedb.dataset.dto.dataset.ImageMosaicDatasetDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Image datasets through /datasource/datum/image and their detail through the platform's
 * dataset interfaces.
 */
class ImageDatabaseControllerTest extends ImageDbTestBase {
    /**
     * Base-36 form of System.nanoTime(); JUnit 5 creates a fresh instance for each test method by
     * default, so each test gets its own suffix.
     */
    private final String uid = Long.toString(System.nanoTime(), 36);
    private String originalModel;
    private String productModel;

    @Autowired
    private DatumDatabaseService datumDatabaseService;
    @Autowired
    private ResCatalogNodeService resCatalogNodeService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void typeModels() throws Exception {
        // postJson hands back the response body, which here is the new group id; the two models
        // below hang under it through pid.
        String group = (String) postJson("/datum/type/group", Map.of("name", "数据集模型组" + uid));
        originalModel = (String) postJson("/datum/type/model", Map.of("pid", group, "name", "原始" + uid, "imageType", 11, "fileModelIdArray", List.of("1")));
        productModel = (String) postJson("/datum/type/model", Map.of("pid", group, "name", "成果" + uid, "imageType", 21, "fileModelIdArray", List.of("3")));
    }

    private String create(String name, String model) throws Exception {
        // Returns the new dataset id. Every dataset lives in the imagedb data source, and the
        // dataset name doubles as the name of the table it creates, as the information_schema
        // check below relies on.
        return (String) postJson("/datasource/datum/image/dataset", Map.of("dsKey", "imagedb", "name", name, "aliasName", "别名" + uid, "datumTypeModelId", model));
    }

    @Test
    void datasetsAreCreatedAndListedWithTypeCounts() throws Exception {
        String original = create("o" + uid, originalModel);
        String product = create("p" + uid, productModel);

        // The original dataset's table is expected to carry these lower-case system columns plus
        // the shape geometry column.
        List<String> columns = jdbcTemplate.queryForList("select column_name from information_schema.columns where table_name = ?", String.class, "o" + uid);
        assertTrue(columns.containsAll(List.of("f_dataid", "f_dataname", "f_satellite", "f_flag", "shape")), columns.toString());
        // The original dataset registers a mosaic whose name has the _snapshot suffix, while the
        // product dataset registers one under its plain name.
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from gwmd_mosaic where name = ?", Integer.class, "o" + uid + "_snapshot"));
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from gwmd_mosaic where name = ?", Integer.class, "p" + uid));

        // call returns the whole response envelope, so total and typeCounts are read beside the
        // body; typeCounts is keyed by the datumType as a string, one dataset each for 11 and 21.
        JSONObject all = call(get("/datasource/datum/image/dataset/list")
                .param("dsKey", "imagedb").param("keyword", uid));
        assertEquals(2, all.getIntValue("total"));
        assertEquals(1, all.getJSONObject("typeCounts").getIntValue("11"));
        assertEquals(1, all.getJSONObject("typeCounts").getIntValue("21"));
        // Filtering on datumTypes=21 leaves only the product dataset, and getOk yields the body as
        // a bare array.
        JSONArray products = (JSONArray) getOk("/datasource/datum/image/dataset/list?dsKey=imagedb&datumTypes=21&keyword=" + uid);
        assertEquals(1, products.size());
        assertEquals(product, products.getJSONObject(0).getString("id"));
        assertEquals(21, products.getJSONObject(0).getIntValue("datumType"));

        // The detail type follows the model's image type: 11 yields ImageGeoDatasetDTO and 21
        // yields ImageMosaicDatasetDTO.
        assertInstanceOf(ImageGeoDatasetDTO.class, datumDatabaseService.getDatasetDetail(original));
        ImageMosaicDatasetDTO mosaic = assertInstanceOf(ImageMosaicDatasetDTO.class, datumDatabaseService.getDatasetDetail(product));
        assertEquals(productModel, mosaic.getDatumTypeModel().getId());
        assertEquals(21, mosaic.getDatumType());
        ResCatalogDataNodeDTO node = (ResCatalogDataNodeDTO) resCatalogNodeService.getDatasetNodeDetail(original);
        // The catalogue node reports its fields in upper case, and F_DATANAME is the one flagged
        // as the data name.
        assertTrue(node.getFields().stream().anyMatch(f -> f.getName().equals("F_DATANAME") && f.getDataName()));
    }

    @Test
    void snapshotPathsAreListedAndRepaired() throws Exception {
        String original = create("s" + uid, originalModel);
        // Writes straight into the dataset's snapshot catalogue table (gwmd_ + dataset name +
        // _snapshot_cat); urihash holds the full file path.
        jdbcTemplate.update("insert into gwmd_s" + uid + "_snapshot_cat (name, urihash) values (?, ?)", "a.jpg", "/old/" + uid + "/a.jpg");
        // The list endpoint reduces each stored path to its directory, so /old/uid/a.jpg is listed
        // as /old/uid.
        assertEquals(List.of("/old/" + uid), getOk("/datasource/datum/image/dataset/snapshot/path/list?datasetId=" + original));

        Map<String, String> repair = new HashMap<>(Map.of("datasetId", original, "oldSnapshotPath", "/old/" + uid, "newSnapshotPath", "/new/" + uid));
        // The repair body is a list, each entry swapping one old directory prefix for a new one
        // within a dataset.
        postJson("/datasource/datum/image/dataset/snapshot/path/repair", List.of(repair));
        assertEquals(List.of("/new/" + uid), getOk("/datasource/datum/image/dataset/snapshot/path/list?datasetId=" + original));
    }

    @Test
    void createWithAMissingModelIsRefused() throws Exception {
        // call is used instead of postJson because the request is refused and only the envelope's
        // msg is checked.
        JSONObject noModel = call(post("/datasource/datum/image/dataset").contentType(MediaType.APPLICATION_JSON)
                .content(JSONObject.toJSONString(Map.of("dsKey", "imagedb", "name", "m" + uid, "datumTypeModelId", "missing" + uid))));
        assertEquals("影像类型模型不存在！", noModel.getString("msg"));
    }
}
