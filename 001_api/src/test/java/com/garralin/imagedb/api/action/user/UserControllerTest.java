/*
 * Checks /user/fullUserInfo under each Satoken case. A known token maps to the user's id, name,
 * comma-joined roles and department. No header gives the guest identity (-1, 游客, 无), and an
 * unknown token is answered with 401. A token issued by /user/temp/token is accepted and resolves
 * to the guest id. The base class's mvc is used with jsonPath checks on the wrapped body.
 */
package com.garralin.imagedb.api.action.user;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson2.JSONObject;
import com.garralin.imagedb.api.ImageDbTestBase;

import org.junit.jupiter.api.Test;

/**
 * User identity from the sign-in centre, guest without a token, temporary tokens.
 */
class UserControllerTest extends ImageDbTestBase {

    @Test
    void fullUserInfoOfKnownTokenHasRolesAndDepartment() throws Exception {
        mvc.perform(get("/user/fullUserInfo").header("Satoken", "token-zhang"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.body.userId").value("u-zhang"))
                .andExpect(jsonPath("$.body.userName").value("zhangsan"))
                .andExpect(jsonPath("$.body.roleId").value("r-approve,r-user"))
                .andExpect(jsonPath("$.body.department").value("测绘一部"));
    }

    @Test
    void withoutTokenTheGuestAnswers() throws Exception {
        mvc.perform(get("/user/fullUserInfo"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.body.userId").value("-1"))
                .andExpect(jsonPath("$.body.userName").value("游客"))
                .andExpect(jsonPath("$.body.department").value("无"));
    }

    @Test
    void unknownTokenIsRefused() throws Exception {
        mvc.perform(get("/user/fullUserInfo").header("Satoken", "no-such-token"))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void tempTokenIsAcceptedAsSatoken() throws Exception {
        String body = mvc.perform(get("/user/temp/token")).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // The temporary token is the "body" field of the wrapped response.
        String token = JSONObject.parseObject(body).getString("body");
        mvc.perform(get("/user/fullUserInfo").header("Satoken", token))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.body.userId").value("-1"));
    }
}
