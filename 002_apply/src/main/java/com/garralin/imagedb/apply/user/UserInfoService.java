/*
 * Resolves the caller from the "Satoken" request header by asking a remote user service at
 * project.loginUserUrl, and answers role questions about that user. Three Caffeine caches sit in
 * front of the remote calls: token to user for 3 minutes, user id to department name for 60
 * minutes, and token to locally issued temporary users for a configured number of seconds.
 * getUserInfo tries userCache, then tempTokenCache, then the remote "userinfo" endpoint;
 * setUserDep then adds the department from its cache or a remote user search. Temporary tokens and
 * the configured long-time token pass checkTokenWithRequest without a remote check. A request with
 * no token becomes a visitor with id "-1".
 */
package com.garralin.imagedb.apply.user;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.EnvironmentConfig;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.properties.UserRightProperties;
import com.garralin.adf.dms.config.service.LoginUserService;
import com.garralin.adf.gis.geosrv.util.HttpClientUtil;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Primary;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.UriUtils;

/**
 * @Description: 用户信息
 **/
@Primary
@ConditionalOnProperty(name = "project.name",havingValue = "imagedb", matchIfMissing = true)
@Service
public class UserInfoService implements LoginUserService {

    protected Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Endpoint names are appended straight onto this base. The token-handling methods add a
     * trailing "/" to the field the first time it lacks one.
     */
    @Value("${project.loginUserUrl}")
    protected String userUrl;

    @Resource
    protected UserRightProperties userRightProperties;

    /**
     * 从业务中台缓存用户部门信息，一个小时
     */
    protected Cache<String, String> departmentCache;

    /**
     * 从业务中台缓存用户信息
     */
    protected Cache<String, LoginUserInfoWithDep> userCache;

    /**
     * 临时token缓存
     */
    protected Cache<String, LoginUserInfoWithDep> tempTokenCache;

    /**
     * 内部调用认证用的长期token
     *
     * @return token的值
     */
    public String getFinalToken() {
        // Reads project.long-time-token, falling back to the literal default in the call. A
        // request carrying exactly this value becomes the built-in third-party user.
        return EnvironmentConfig.getProperty("project.long-time-token", "LONG_TIME_TOKEN_PLACEHOLDER");
    }

    public void addFinalUserCache(String token, LoginUserInfoWithDep userInfo) {
        // The department is also cached by user id, so a later setUserDep for this user finds it
        // without a remote search.
        userCache.put(token, userInfo);
        departmentCache.put(userInfo.getUserId(), userInfo.getDepartment());
    }

    public void removeFinalUserCache(String token) {
        // Only the token entry is dropped. The department entry stays until its 60-minute expiry.
        userCache.invalidate(token);
    }

    @Autowired
    public void initCache() {
        // 初始化部门信息缓存
        departmentCache = Caffeine.newBuilder()
                .expireAfterWrite(60, TimeUnit.MINUTES)
                .maximumSize(10000)
                .build();

        // 初始化用户信息缓存
        userCache = Caffeine.newBuilder()
                .expireAfterWrite(3, TimeUnit.MINUTES)
                .maximumSize(10000)
                .build();

        // 初始化临时token缓存
        String tempTokenTimeout = EnvironmentConfig
                .getProperty("project.temp-token-timeout", "1800");
        // The timeout is in seconds, defaulting to 1800 (30 minutes). A non-numeric value throws
        // NumberFormatException and fails bean creation.
        long tempTokenTimeoutSeconds = Long.parseLong(tempTokenTimeout);
        tempTokenCache = Caffeine.newBuilder()
                .expireAfterWrite(tempTokenTimeoutSeconds, TimeUnit.SECONDS)
                .maximumSize(10000)
                .build();
    }

    @Override
    public LoginUserInfoWithDep getUserInfo(HttpServletRequest request) {

        // With no request passed, the current thread's request from RequestContextHolder is used.
        // That holder is bound only on request-handling threads.
        if (request == null) {
            ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            request = requestAttributes.getRequest();
        }

        String token = request.getHeader("Satoken");
        if (token != null && !token.isEmpty()) {
            String baseUrl = userUrl;
            // Adds the slash to the shared field, so a base ending in "api" becomes "api/" and
            // later builds like userUrl + "userinfo" form a proper path.
            if (!baseUrl.endsWith("/")) userUrl = baseUrl + "/";

            LoginUserInfoWithDep userInfo = getUserInfoWithDep(token);
            // The department is filled after the identity. For a temporary token the cached
            // visitor is returned unchanged.
            userInfo = setUserDep(token, userInfo);
            return userInfo;
        }
        log.info("请求头未设置access-token");
        // A fresh visitor is returned each time and is never cached. Its id, role and region code
        // are "-1", its name is 游客 and its department is 无.
        LoginUserInfoWithDep userInfo = new LoginUserInfoWithDep();
        userInfo.setUserId("-1");
        userInfo.setUserName("游客");
        userInfo.setRoleId("-1");
        userInfo.setXzqdm("-1");
        userInfo.setDepartment("无");
        return userInfo;
    }

    private LoginUserInfoWithDep getUserInfoWithDep(String token) {
        // 首先从缓存中获取用户信息
        LoginUserInfoWithDep cacheUserInfo = userCache.getIfPresent(token);
        // A token resolved within the last 3 minutes skips the remote call, so remote role changes
        // show up only after expiry.
        if (cacheUserInfo != null) {
            return cacheUserInfo;
        }

        // 缓存中没有，再从tokenCache中获取
        cacheUserInfo = tempTokenCache.getIfPresent(token);
        if (cacheUserInfo != null) {
            return cacheUserInfo;
        }

        Map<String, String> header = new HashMap<>();
        header.put("Satoken", token);
        Date startTime = new Date();
        // The token is sent in the same header, with a 5000 ms timeout passed to HttpClientUtil.
        String result = HttpClientUtil.doGet(userUrl + "userinfo", null, header, 5000);

        System.out.println("用户信息耗时：" + DateTimeUtil.getTimeIntervalStr(startTime, new Date()));
        JSONObject resultJson = JSONObject.parseObject(result);
        // An unparsable body or any status other than "OK" throws an HttpServerErrorException with
        // status 401. Its message is the remote message, or 获取登录信息失败 when there is none.
        if (resultJson == null || !"OK".equals(resultJson.getString("status"))) {
            String error = resultJson == null ? null : resultJson.getString("message");
            // 构造401认证异常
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
        // 增加角色处理
        JSONArray roleObjList = userJson.getJSONArray("roles");
        // Role ids are joined with commas, so roles with ids 2 and 5 give "2,5", which isAdmin and
        // isAdminOrApprove later search. With no roles array, roleId stays unset.
        if (roleObjList != null) {
            List<String> roleList = new ArrayList<>();
            for (int i = 0; i < roleObjList.size(); i++) {
                roleList.add(roleObjList.getJSONObject(i).getString("id"));
            }
            userInfo.setRoleId(String.join(",", roleList));
        }

        // 添加到缓存
        userCache.put(token, userInfo);

        return userInfo;
    }

    private LoginUserInfoWithDep setUserDep(String token, LoginUserInfoWithDep userInfo) {
        // 首先从临时token缓存中获取
        LoginUserInfoWithDep cacheUserInfo = tempTokenCache.getIfPresent(token);
        // Temporary-token users keep their preset department, so no lookup is made.
        if (cacheUserInfo != null) {
            return cacheUserInfo;
        }

        Map<String, String> header = new HashMap<>();
        header.put("Satoken", token);
        // Defaults to 无 so the user has a department even when the lookups below fail.
        if (userInfo.getDepartment() == null) userInfo.setDepartment("无");

        String department = departmentCache.getIfPresent(userInfo.getUserId());
        if (department != null) {
            userInfo.setDepartment(department);
            return userInfo;
        }

        // Searches remote users by the URL-encoded user name, asking for the first 100 rows
        // ordered by createTime descending.
        String usersUrl = String.format("%ssysAuth/getUsers?key=%s&pageIndex=0&rows=100&state=&orderDirections=desc&orderFields=createTime",
                userUrl, UriUtils.encode(userInfo.getUserName(), StandardCharsets.UTF_8));
        String result = HttpClientUtil.doGet(usersUrl, null, header, 5000);

        JSONObject resultJson = JSONObject.parseObject(result);
        // Unlike the identity lookup, a failure here only logs and returns the user with its
        // current department.
        if (resultJson == null || !"OK".equals(resultJson.getString("status"))) {
            String error = resultJson == null ? null : resultJson.getString("message");
            log.error("获取用户的部门机构信息失败：" + error);
            return userInfo;
        }

        JSONArray usersObjList = resultJson.getJSONArray("data");
        // Every listed user's first department name, or 无, is cached under that user's id. Users
        // found by this search are then served from the cache too. The loop stops at the first
        // entry whose "name" equals the caller's user name.
        for (int i = 0; i < usersObjList.size(); i++) {
            JSONObject currUser = usersObjList.getJSONObject(i);
            JSONArray deps = currUser.getJSONArray("departments");
            String dep = "无";
            if (deps != null && deps.size() > 0) {
                dep = deps.getJSONObject(0).getString("name");
            }
            departmentCache.put(currUser.getString("id"), dep);

            if (currUser.getString("name").equals(userInfo.getUserName())) {
                userInfo.setDepartment(dep);
                return userInfo;
            }
        }
        // No name matched, so the user keeps the department set earlier, 无 by default.
        return userInfo;
    }

    public LoginUserInfoWithDep getUserInfo() {
        return getUserInfo(null);
    }

    /**
     * 获取临时访问token，内部使用
     *
     * @return token的值
     */
    public String getTempToken() {
        // The token maps to a visitor-level user held until the configured timeout. getUserInfo
        // and checkTokenWithRequest both accept it without a remote call.
        LoginUserInfoWithDep userInfo = new LoginUserInfoWithDep();
        userInfo.setUserId("-1");
        userInfo.setUserName("游客");
        userInfo.setRoleId("-1");
        userInfo.setXzqdm("-1");
        userInfo.setDepartment("无");

        String token = UUID.randomUUID().toString();
        tempTokenCache.put(token, userInfo);
        return token;
    }

    public Boolean isAdmin(LoginUserInfo userInfo) {
        if (userInfo == null) userInfo = getUserInfo();

        String currentRoles = userInfo.getRoleId();
        // Commas around the list make the match cover whole ids. Roles "12,3" become ",12,3,", so
        // admin id "2" is not found but "3" is. An empty admin id setting always gives false.
        currentRoles = "," + currentRoles + ",";
        String adminRole = userRightProperties.getAdminRoleId();
        if (StringUtil.isNotEmpty(adminRole) && currentRoles.contains("," + adminRole + ",")) {
            return true;
        }
        return false;
    }

    public Boolean isAdminOrApprove(LoginUserInfo userInfo) {
        if (userInfo == null) userInfo = getUserInfo();

        String currentRoles = userInfo.getRoleId();
        currentRoles = "," + currentRoles + ",";
        String adminRoles = userRightProperties.getAdminRoleId();
        // The admin setting may list several ids. One trailing comma is cut, then ids from
        // right.approve-role-id are appended, and any non-empty id matching a whole role returns
        // true. For example, admin "1," and approver "7" give ["1","7"], so roles "3,7" match.
        if (StringUtils.endsWith(adminRoles, ",")) adminRoles = adminRoles.substring(0, adminRoles.length() - 1);

        String approveRoles = EnvironmentConfig
                .getProperty("right.approve-role-id", "");
        if (StringUtil.isNotEmpty(approveRoles)) adminRoles = adminRoles + "," + approveRoles;

        String[] adminRoleArr = adminRoles.split(",");
        for (int i = 0; i < adminRoleArr.length; i++) {
            if (!adminRoleArr[i].isEmpty() && currentRoles.indexOf("," + adminRoleArr[i] + ",") > -1) return true;
        }
        return false;
    }

    /**
     * 校验token
     *
     * @param request  请求对象
     * @param urlToken 指定认证token
     * @return 当前认证的token
     */
    public String checkTokenWithRequest(HttpServletRequest request, String urlToken) {
        String token = request.getHeader("Satoken");
        // The header wins. urlToken is used only when the header is blank.
        if (StringUtil.isEmptyOrWhiteSpace(token)) token = urlToken;
        if (StringUtil.isEmptyOrWhiteSpace(token)) {
            RuntimeException re = new RuntimeException("未指定Satoken");
            HttpStatusCodeException errorException = new HttpServerErrorException(HttpStatus.UNAUTHORIZED, re.getMessage());
            errorException.initCause(re);
            throw errorException;
        }
        // The long-time token registers a user with id "-3", a blank name, the admin role ids and
        // department 第三方 in userCache. A later getUserInfo then finds it there, and setUserDep
        // finds 第三方 under id "-3".
        if (getFinalToken().equals(token)) {
            LoginUserInfoWithDep userInfo = new LoginUserInfoWithDep();
            userInfo.setUserId("-3");
            userInfo.setUserName("");
            userInfo.setRoleId(userRightProperties.getAdminRoleId());
            userInfo.setDepartment("第三方");
            addFinalUserCache(token, userInfo);
            return token;
        }

        // 从缓存中直接获取结果
        LoginUserInfoWithDep cacheUserInfo = tempTokenCache.getIfPresent(token);
        if (cacheUserInfo != null) {
            return token;
        }

        String baseUrl = userUrl;
        if (!baseUrl.endsWith("/")) userUrl = baseUrl + "/";
        try {
            // The token is sent only as the satoken query parameter, with no header.
            String checkUrl = String.format("%scheckLogin?satoken=%s", userUrl, token);
            String result = HttpClientUtil.doGet(checkUrl, null, null, 5000);
            JSONObject resultJson = JSONObject.parseObject(result);
            // The 401 thrown here is also caught by the catch below. The caller therefore receives
            // a new 401 whose message begins with 验证用户登录信息失败！. A null body fails the same way
            // through the exception it causes.
            if (!resultJson.getString("status").equals("OK")) {
                String error = resultJson.getString("message");
                throwUnauthorizedException(error == null ? "当前用户未登录！" : error);
            }
        } catch (Exception e) {
            log.error("验证用户登录信息失败！", e);
            throwUnauthorizedException("验证用户登录信息失败！" + e.getMessage());
        }
        // Reached only when the remote check reported "OK".
        return token;
    }

    protected void throwUnauthorizedException(String error) {
        // 构造401认证异常
        RuntimeException re = new RuntimeException(error);
        HttpStatusCodeException errorException = new HttpServerErrorException(HttpStatus.UNAUTHORIZED, re.getMessage());
        errorException.initCause(re);
        throw errorException;
    }

    /**
     * 检测当前访问是否带有token
     *
     * @return 带有有效的token则返回token，否则抛出异常
     */
    public String checkFinalToken() {
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // Only the header is read here; no URL token is accepted.
        HttpServletRequest request = requestAttributes.getRequest();
        String token = request.getHeader("Satoken");
        if (StringUtil.isEmptyOrWhiteSpace(token)) {
            RuntimeException re = new RuntimeException("未指定Satoken");
            HttpStatusCodeException errorException = new HttpServerErrorException(HttpStatus.UNAUTHORIZED, re.getMessage());
            errorException.initCause(re);
            throw errorException;
        }
        if (getFinalToken().equals(token)) {
            LoginUserInfoWithDep userInfo = new LoginUserInfoWithDep();
            userInfo.setUserId("-3");
            userInfo.setUserName("");
            userInfo.setRoleId(userRightProperties.getAdminRoleId());
            userInfo.setDepartment("第三方");
            addFinalUserCache(token, userInfo);
            return token;
        }

        // Any other token falls through to the temporary-token cache and then the remote
        // checkLogin call.
        return checkTokenWithRequest(request, null);
    }
}
