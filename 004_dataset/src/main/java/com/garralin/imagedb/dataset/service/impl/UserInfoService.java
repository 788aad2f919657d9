/*
 * Resolves the current login user by forwarding the request's "Satoken" header to a remote user
 * service, then adds a department name to the result. getUserInfo falls back to the thread-bound
 * request when none is passed and returns a fixed guest record when no token is present. Otherwise
 * it calls getUserInfoWithDep and then setUserDep, in that order, because the department lookup
 * searches by the user name returned by the first call. isAdmin builds on the no-argument
 * getUserInfo and matches the comma-joined role ids against the configured admin role ids.
 */
package com.garralin.imagedb.dataset.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.properties.UserRightProperties;
import com.garralin.adf.dms.config.service.LoginUserService;
import com.garralin.adf.gis.geosrv.util.HttpClientUtil;
import com.garralin.imagedb.dataset.dto.LoginUserInfoWithDep;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.UriUtils;

/**
 * Marks this bean as the one Spring injects wherever several LoginUserService implementations are
 * available.
 */
@Primary
@Service
public class UserInfoService implements LoginUserService {

    protected Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * 登录用户信息接口
     */
    @Value("${project.loginUserUrl}")
    private String userUrl;
    @Resource
    private UserRightProperties userRightProperties;

    @Override
    public LoginUserInfoWithDep getUserInfo(HttpServletRequest request) {
        // With a null argument the request comes from RequestContextHolder, so that path needs a
        // thread that is bound to a web request.
        if (request == null) {
            ServletRequestAttributes servletRequestAttributes =
                    (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            request = servletRequestAttributes.getRequest();
        }
        String token = request.getHeader("Satoken");
        // Without a token no remote call is made, and the caller gets a guest whose ids are "-1"
        // and whose department is "无".
        if (token == null || token.isEmpty()) {
            log.info("请求头未设置access-token");
            LoginUserInfoWithDep userInfo = new LoginUserInfoWithDep();
            userInfo.setUserId("-1");
            userInfo.setUserName("游客");
            userInfo.setRoleId("-1");
            userInfo.setXzqdm("-1");
            userInfo.setDepartment("无");
            return userInfo;
        }
        // The shared base URL is normalised in place under the lock, so concurrent first requests
        // cannot both append a slash.
        synchronized (this) {
            if (!userUrl.endsWith("/")) {
                userUrl += "/";
            }
        }
        LoginUserInfoWithDep userInfo = getUserInfoWithDep(token);
        userInfo = setUserDep(token, userInfo);
        return userInfo;
    }

    private LoginUserInfoWithDep getUserInfoWithDep(String token) {
        Map<String, String> header = new HashMap<>();
        header.put("Satoken", token);

        String result = HttpClientUtil.doGet(userUrl + "userinfo", null, header, 5000);
        JSONObject resultJson = JSONObject.parseObject(result);
        // Any status other than "OK" becomes a 401 HttpServerErrorException, carrying the
        // service's "message" or a default text, with a RuntimeException as its cause.
        if (!resultJson.getString("status").equals("OK")) {
            String error = resultJson.getString("message");
            RuntimeException re = new RuntimeException(error == null ? "获取登录信息失败" : error);
            HttpStatusCodeException errorException = new HttpServerErrorException(HttpStatus.UNAUTHORIZED, re.getMessage());
            errorException.initCause(re);
            throw errorException;
        }
        JSONObject userJson = resultJson.getJSONObject("data");
        LoginUserInfoWithDep userInfo = new LoginUserInfoWithDep();
        String username = userJson.getString("username");
        userInfo.setUserName(username);
        userInfo.setUserId(userJson.getString("id"));
        // Role ids are comma-joined, so roles [{id:"3"},{id:"7"}] give "3,7". When "roles" is
        // absent, roleId is left unset.
        JSONArray roleObjList = userJson.getJSONArray("roles");
        if (roleObjList != null) {
            List<String> roleList = new ArrayList<>();
            for (int i = 0; i < roleObjList.size(); i++) {
                roleList.add(roleObjList.getJSONObject(i).getString("id"));
            }
            userInfo.setRoleId(String.join(",", roleList));
        }
        return userInfo;
    }

    private LoginUserInfoWithDep setUserDep(String token, LoginUserInfoWithDep userInfo) {
        Map<String, String> header = new HashMap<>();
        header.put("Satoken", token);
        // Setting the default first means every early return still carries a department value.
        userInfo.setDepartment("无");
        // The user name is URL-encoded as the search key, and only the first page of up to 100
        // users, newest first, is searched.
        String usersUrl = String.format("%ssysAuth/getUsers?key=%s&pageIndex=0&rows=100&state=&orderDirections=desc&orderFields=createTime",
                userUrl, UriUtils.encode(userInfo.getUserName(), StandardCharsets.UTF_8));
        String result = HttpClientUtil.doGet(usersUrl, null, header, 5000);
        JSONObject resultJson = JSONObject.parseObject(result);
        // A failed lookup is only logged, so the user keeps the default department instead of the
        // request failing.
        if (!resultJson.getString("status").equals("OK")) {
            String error = resultJson.getString("message");
            log.error("获取用户的部门机构信息失败：" + error);
            return userInfo;
        }
        JSONArray usersObjList = resultJson.getJSONArray("data");
        // The first user whose name matches exactly wins, and only its first department is used.
        // With no match the user keeps "无".
        for (int i = 0; i < usersObjList.size(); i++) {
            JSONObject currUser = usersObjList.getJSONObject(i);
            if (currUser.getString("name").equals(userInfo.getUserName())) {
                JSONArray deps = currUser.getJSONArray("departments");
                if (deps != null && deps.size() > 0) {
                    userInfo.setDepartment(deps.getJSONObject(0).getString("name"));
                }
                return userInfo;
            }
        }
        return userInfo;
    }

    /**
     * Relies on the request bound to the current thread.
     */
    public LoginUserInfoWithDep getUserInfo() {
        return getUserInfo(null);
    }

    public Boolean isAdmin() {
        LoginUserInfo userInfo = getUserInfo();
        String currentRoles = userInfo.getRoleId();
        // Wrapping the roles in commas turns "3,7" into ",3,7,", so searching for ",7," cannot
        // match a longer id such as "17".
        currentRoles = "," + currentRoles + ",";
        String adminRoles = userRightProperties.getAdminRoleId();
        // A trailing comma is trimmed before splitting. For example, "1,7," becomes ["1","7"], and
        // ",7," is found in ",3,7,", so the result is true.
        if (StringUtils.endsWith(adminRoles, ",")) {
            adminRoles = adminRoles.substring(0, adminRoles.length() - 1);
        }
        String[] adminRoleArr = adminRoles.split(",");
        for (int i = 0; i < adminRoleArr.length; i++) {
            // Skips empty entries that come from doubled commas in the configured list.
            if (adminRoleArr[i].isEmpty()) {
                continue;
            }
            if (currentRoles.indexOf("," + adminRoleArr[i] + ",") > -1) {
                return true;
            }
        }
        return false;
    }

}
