/*
 * Walks one requirement through creation, the open list, approval, its owner's list and repeal.
 * The Satoken header switches between two users: token-li creates and owns the requirement, while
 * token-zhang lists it and answers it. The call helper from the base class returns the response
 * JSON. list filters by key=uid, which matches the data type "GF1 uid", so only this run's
 * requirement is listed.
 */
package com.garralin.imagedb.api.action.requirement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSONObject;
import com.garralin.imagedb.api.ImageDbTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * A data requirement created, listed, answered and repealed.
 */
class ImageRequirementControllerTest extends ImageDbTestBase {
    private final String uid = Long.toString(System.nanoTime(), 36);

    private JSONObject list(String url, String token, String status) throws Exception {
        // Every listing is narrowed by key=uid; status selects open (0), answered (1) or, when
        // null, no status filter in the final check.
        return call(get(url).param("key", uid).param("status", status).header("Satoken", token)).getJSONObject("body");
    }

    @Test
    void aRequirementIsAnsweredAndRepealed() throws Exception {
        String id = call(post("/requirement/create").header("Satoken", "token-li").contentType(MediaType.APPLICATION_JSON).content(JSONObject.toJSONString(
                Map.of("apply_datatype", "GF1 " + uid, "apply_datarange", "北京", "apply_resolution", "2m", "apply_timephase", "2023",
                        "apply_userid", "u-li", "apply_username", "lisi")))).getString("body");
        JSONObject open = list("/requirement/list", "token-zhang", "0");
        assertEquals(id, open.getJSONArray("list").getJSONObject(0).getString("id"));
        // replysize counts answered requirements: 0 before approval, 1 after.
        assertEquals(0, open.getLongValue("replysize"));

        call(post("/requirement/approve").header("Satoken", "token-zhang").contentType(MediaType.APPLICATION_JSON)
                .content(JSONObject.toJSONString(Map.of("id", id, "approve_reply", "已安排"))));
        JSONObject mine = list("/requirement/my/list", "token-li", "1");
        assertEquals("已安排", mine.getJSONArray("list").getJSONObject(0).getString("approve_reply"));
        assertEquals(1, mine.getLongValue("replysize"));

        // Repeal by a user who does not own the requirement is refused with a message naming its
        // id; the owner's repeal then succeeds and the owner's list total drops to 0.
        assertEquals("标识为" + id + "的影像需求不属于当前用户", call(post("/requirement/repeal").param("ids", id).header("Satoken", "token-zhang")).getString("msg"));
        call(post("/requirement/repeal").param("ids", id).header("Satoken", "token-li"));
        assertEquals(0, list("/requirement/my/list", "token-li", null).getLongValue("total"));
    }
}
