/*
 * Tests the order flow over MockMvc with two freshly imported GF1 images for each test: li creates
 * an order, zhang approves or refuses it, and li repeals it or downloads its files. Status values
 * seen here are 0 for pending, 4 right after approval until it turns into 2, 1 for refused and 3
 * for repealed. Downloads are checked both directly and through a permit, and the two must give
 * the same bytes.
 */
package com.garralin.imagedb.api.action.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.imagedb.api.ImageDbTestBase;
import com.garralin.imagedb.api.ImageLibrary;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Orders of two images, approved (with a watermark through the watermark service),
 * refused or repealed, and the downloads of an approved order.
 */
class ImageOrderControllerTest extends ImageDbTestBase {
    /**
     * JUnit builds a new instance for each test, so each test imports into its own dataset.
     */
    private final String uid = Long.toString(System.nanoTime(), 36);
    private String a;
    private String b;

    @BeforeEach
    void twoImages() throws Exception {
        Map<String, String> ids = ImageLibrary.originals(this, uid, Map.of("GF1_A_" + uid, "GF1", "GF1_B_" + uid, "GF1"));
        a = ids.get("GF1_A_" + uid);
        b = ids.get("GF1_B_" + uid);
    }

    private JSONObject as(String token, org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder request) throws Exception {
        return call(request.header("Satoken", token).header("User-Agent", "test"));
    }

    /** li orders both images; answers {number, id}. */
    private String[] order() throws Exception {
        // The order number comes back in body; the id is then found by filtering li's own list by
        // that number.
        String number = as("token-li", post("/order/create").contentType(MediaType.APPLICATION_JSON).content(JSONObject.toJSONString(Map.of(
                "apply_purpose", "测试", "apply_userid", "u-li", "apply_username", "lisi", "data", a + "," + b, "data_number", 2, "data_size", 2048))))
                .getString("body");
        JSONObject mine = as("token-li", get("/order/my/list").param("number", number)).getJSONObject("body");
        return new String[]{number, mine.getJSONArray("list").getJSONObject(0).getString("id")};
    }

    private String status(String id) throws Exception {
        return as("token-li", get("/order/detail").param("orderId", id)).getJSONObject("body").getString("status");
    }

    @Test
    void anApprovedOrderWithAWatermarkIsPreparedAndDownloaded() throws Exception {
        String[] order = order();
        // status 0 filters zhang's list to pending orders, and the new order is its first entry.
        JSONArray pending = as("token-zhang", get("/order/list").param("status", "0").param("number", order[0])).getJSONObject("body").getJSONArray("list");
        assertEquals(order[1], pending.getJSONObject(0).getString("id"));
        assertEquals(2, as("token-li", get("/order/imageList").param("orderId", order[1])).getJSONObject("body").getJSONArray("list").size());

        // The downloaded file later ends with a line holding the order number and the user name,
        // added through the watermark service URL.
        JSONObject approved = as("token-zhang", post("/order/approve").param("order_id", order[1]).param("status", "2").param("watermark_type", "1"));
        assertEquals(200, approved.getIntValue("errCode"), approved.toString());
        assertEquals("4", status(order[1]));
        // Polls for up to 60 × 500 ms, 30 seconds, while the status is still 4.
        for (int i = 0; i < 60 && status(order[1]).equals("4"); i++) {
            Thread.sleep(500);
        }
        assertEquals("2", status(order[1]));

        JSONArray checks = as("token-li", post("/order/image/data/download/check").param("orderId", order[1]).param("dataIdArray", a + "," + b)).getJSONArray("body");
        // Both images of the approved order must be downloadable.
        assertEquals(List.of(true, true), List.of(checks.getJSONObject(0).getBoolean("canDownload"), checks.getJSONObject(1).getBoolean("canDownload")));
        String file = mvc.perform(get("/order/image/data/download").param("orderId", order[1]).param("dataId", a).header("User-Agent", "test"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // On failure only the last 80 characters of the file are shown.
        assertTrue(file.endsWith("WATERMARK " + order[0] + " lisi\n"), file.substring(Math.max(0, file.length() - 80)));
        String permit = as("token-li", post("/order/image/data/permit").param("orderId", order[1]).param("dataIdArray", a)).getJSONArray("body").getString(0);
        assertEquals(file, mvc.perform(get("/order/image/data/download/permit").param("permit", permit).header("User-Agent", "test"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void ordersAreNumberedPerDayAndOnlyTheApproverMovesThem() throws Exception {
        String[] first = order();
        String[] second = order();
        // Two orders made on the same day get consecutive numbers that start with that day as
        // yyyyMMdd.
        assertEquals(Long.parseLong(first[0]) + 1, Long.parseLong(second[0]));
        assertTrue(first[0].startsWith(new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date())));

        // li is not an administrator, so the approval is refused with this message.
        assertEquals("当前用户非管理员", as("token-li", post("/order/approve").param("order_id", first[1]).param("status", "2")).getString("msg"));
        as("token-zhang", post("/order/approve").param("order_id", first[1]).param("status", "1").param("approve_opinion", "不予提供"));
        assertEquals("1", status(first[1]));
        assertEquals("当前影像订单状态为【未通过】，不允许下载！",
                as("token-li", post("/order/image/data/download/check").param("orderId", first[1]).param("dataIdArray", a)).getString("msg"));

        as("token-li", post("/order/repeal").param("ids", second[1]));
        assertEquals("3", status(second[1]));
        // Only a pending order can be repealed, so a second repeal fails.
        assertEquals(String.format("撤销前的订单[%s]状态只能是待审批", second[1]), as("token-li", post("/order/repeal").param("ids", second[1])).getString("msg"));
    }
}
