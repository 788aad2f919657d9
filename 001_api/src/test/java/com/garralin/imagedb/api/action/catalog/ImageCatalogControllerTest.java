/*
 * Checks the external image catalogue endpoints against an application catalogue whose id is set
 * as a system property for one test and cleared afterwards. A product dataset and an original
 * dataset are each attached as nodes of that catalogue. Only the admin header gets a catalogue
 * token. With that token, the tree's children hold just the product node, and that node's detail
 * echoes its id and name.
 */
package com.garralin.imagedb.api.action.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSONObject;
import com.garralin.imagedb.api.ImageDbTestBase;
import com.garralin.imagedb.api.ImageLibrary;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The external catalogue (an application catalogue of this test) with the final token:
 * only product datasets stay in the tree; a node's detail answers.
 */
class ImageCatalogControllerTest extends ImageDbTestBase {
    /**
     * A base-36 nanosecond stamp keeps this run's catalogue id, node names and datasets apart from
     * rows that earlier runs left in the shared database.
     */
    private final String uid = Long.toString(System.nanoTime(), 36);

    @AfterEach
    void catalogSetting() {
        // Clearing the property after each test keeps this catalogue id from reaching other tests
        // that run in the same JVM.
        System.clearProperty("project.image-catalog-id");
    }

    @Test
    void theTreeKeepsProductDatasetsForTheFinalToken() throws Exception {
        System.setProperty("project.image-catalog-id", "cat" + uid);
        String product = ImageLibrary.products(this, uid, "C_" + uid).get("");
        String original = ImageLibrary.originals(this, uid, Map.of("GF1_O_" + uid, "GF1")).get("");
        String productNode = call(post("/platform/app/catalog/node").param("appCatalogId", "cat" + uid).param("nodeName", "成果" + uid)
                .param("datasetId", product)).getString("body");
        // The original node is added to the same catalogue, so the single-element tree checked
        // below shows it was left out.
        call(post("/platform/app/catalog/node").param("appCatalogId", "cat" + uid).param("nodeName", "原始" + uid).param("datasetId", original));

        assertEquals("当前用户非管理员，无法获取", call(get("/image/catalog/token").header("Satoken", "token-li")).getString("msg"));
        String token = call(get("/image/catalog/token").header("Satoken", "token-zhang")).getString("body");
        JSONObject tree = call(get("/image/catalog/tree").header("Satoken", token)).getJSONObject("body");
        // A list equal to just productNode proves two things: the product dataset is kept, and the
        // original dataset's node is dropped.
        assertEquals(List.of(productNode), tree.getJSONArray("children").stream().map(n -> ((JSONObject) n).getString("nodeId")).collect(Collectors.toList()));
        JSONObject detail = call(get("/image/catalog/node/detail").param("nodeId", productNode).header("Satoken", token)).getJSONObject("body");
        assertEquals(List.of(productNode, "成果" + uid), List.of(detail.getString("nodeId"), detail.getString("nodeName")));
    }
}
