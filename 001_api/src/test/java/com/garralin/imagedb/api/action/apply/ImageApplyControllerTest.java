/*
 * Tests the image application basket through MockMvc. Three originals are imported, a basket is
 * created for two of them with matching on, and its contents are checked and trimmed before the
 * basket is deleted. The Satoken header sets the user: token-li is the owner and token-zhang is
 * another user.
 */
package com.garralin.imagedb.api.action.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSONObject;
import com.garralin.imagedb.api.ImageDbTestBase;
import com.garralin.imagedb.api.ImageLibrary;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * An application basket completed with the stereo partner of a GF7 image, its images
 * listed and removed.
 */
class ImageApplyControllerTest extends ImageDbTestBase {
    /**
     * Base-36 nanoTime makes names and datasets unique to each test instance on the shared
     * database.
     */
    private final String uid = Long.toString(System.nanoTime(), 36);

    private Set<String> names(String applyId) throws Exception {
        JSONObject page = call(get("/apply/image/list").param("applyId", applyId).header("Satoken", "token-li")).getJSONObject("body");
        // Collects the data name of each listed image, so the check ignores order.
        return page.getJSONArray("list").stream().map(i -> ((JSONObject) i).getJSONObject("attributes").getString("F_DATANAME")).collect(Collectors.toSet());
    }

    @Test
    void aBasketTakesTheStereoPartnerOfAGf7Image() throws Exception {
        // The two GF7 names differ only in their final MUX or BWD part. Only the MUX id is sent,
        // yet the basket ends up holding BWD too.
        String mux = "GF7_DLC_X" + uid + "_N39_20230601_MUX";
        String bwd = "GF7_DLC_X" + uid + "_N39_20230601_BWD";
        String gf1 = "GF1_C_" + uid;
        Map<String, String> ids = ImageLibrary.originals(this, uid, Map.of(mux, "GF7", bwd, "GF7", gf1, "GF1"));

        String applyId = call(post("/apply/create").header("Satoken", "token-li").contentType(MediaType.APPLICATION_JSON).content(JSONObject.toJSONString(
                Map.of("name", "篮子" + uid, "imageType", 11, "data", ids.get(mux) + "," + ids.get(gf1), "needMatch", true)))).getString("body");
        assertEquals(Set.of(mux, bwd, gf1), names(applyId));
        assertEquals("篮子" + uid, call(get("/apply/list").header("Satoken", "token-li")).getJSONObject("body").getJSONArray("list").getJSONObject(0).getString("name"));

        call(post("/apply/image/del").param("applyId", applyId).param("ids", ids.get(gf1)).header("Satoken", "token-li"));
        assertEquals(Set.of(mux, bwd), names(applyId));
        // Another user may not delete li's basket and gets this message instead.
        assertEquals("标识为" + applyId + "的影像申请不属于当前用户", call(post("/apply/del").param("ids", applyId).header("Satoken", "token-zhang")).getString("msg"));
        call(post("/apply/del").param("ids", applyId).header("Satoken", "token-li"));
        // After deletion, the basket's image list answers with a not-found message.
        assertEquals("未查询到标识为" + applyId + "的影像申请", call(get("/apply/image/list").param("applyId", applyId).header("Satoken", "token-li")).getString("msg"));
    }
}
