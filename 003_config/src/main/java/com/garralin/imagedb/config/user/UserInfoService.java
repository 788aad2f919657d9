/*
 * Finds the logged-in user for a request from its Satoken header, asking a remote user service and
 * caching the answers. getUserInfo returns a guest placeholder when the header is empty. Otherwise
 * it fetches id, name and roles from the userinfo endpoint, cached per token for 3 minutes, then
 * the department from a user search, cached per user id for 60 minutes. checkToken also accepts
 * the configured long-lived token and registers a synthetic third-party admin in both caches for
 * it. isAdmin matches the user's comma-joined role ids against the configured admin role ids.
 */
package com.garralin.imagedb.config.user;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.StringUtil;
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
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.UriUtils;

@Service
@Primary
public class UserInfoService implements LoginUserService {
    protected Logger log = LoggerFactory.getLogger(getClass());

    @Value("${project.loginUserUrl}")
    private String userUrl;

    @Resource
    private UserRightProperties userRightProperties;

    /**
     * Department name keyed by user id; entries expire 60 minutes after writing, and the cache
     * holds at most 10000.
     */
    private Cache<String, String> departmentCache;

    /**
     * User info keyed by token; entries expire 3 minutes after writing, and the cache holds at
     * most 10000.
     */
    private Cache<String, LoginUserInfoWithDep> userCache;

    @Value("${project.long-time-token}")
    private String finalToken;

    public String getFinalToken(){
        return finalToken;
    }
    /**
     * The department goes in under the user id because setUserDep looks it up that way, and it
     * outlives the 3-minute user entry.
     */
    public void addTempUserCache(String token, LoginUserInfoWithDep userInfo){
        userCache.put(token,userInfo);
        departmentCache.put(userInfo.getUserId(), userInfo.getDepartment());
    }

    /**
     * Only the token entry is dropped; the department entry stays until it expires.
     */
    public void removeTempUserCache(String token){
        userCache.invalidate(token);
    }
    /**
     * Reads the request bound to the current thread, so this works only during request handling.
     * Any token other than the long-lived one must resolve to a non-null, non-guest user. The
     * long-lived token instead caches a user with id "-3", the configured admin role ids and no
     * user name.
     */
    public String checkToken(){
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = servletRequestAttributes.getRequest();
        String token=request.getHeader("Satoken");
        if (StringUtil.isEmptyOrWhiteSpace(token)) {
            throw new RuntimeException("未指定Satoken");
        }

        if(!getFinalToken().equals(token)){
            LoginUserInfoWithDep userInfoWithDep= getUserInfo(request);
            if(userInfoWithDep==null||"游客".equals(userInfoWithDep.getUserName())){
                throw new RuntimeException("无效的Satoken");
            }
        }else{
            LoginUserInfoWithDep userInfo=new LoginUserInfoWithDep();
            userInfo.setUserId("-3");
            userInfo.setRoleId(userRightProperties.getAdminRoleId());
            userInfo.setDepartment("第三方");
            addTempUserCache(token,userInfo);
        }
        return token;
    }

    @Autowired
    public void initCache() {
        departmentCache = Caffeine.newBuilder()
                .expireAfterWrite(60, TimeUnit.MINUTES)
                .maximumSize(10000).build();

        userCache= Caffeine.newBuilder()
                .expireAfterWrite(3, TimeUnit.MINUTES)
                .maximumSize(10000).build();
    }

    @Override
    public LoginUserInfoWithDep getUserInfo(HttpServletRequest request) {
        // A null request falls back to the one bound to the current thread, which is what
        // getUserInfo() relies on.
        if (request == null) {
            ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
            request = servletRequestAttributes.getRequest();
        }
        String token = request.getHeader("Satoken");
        // A missing token is not an error here: it yields a guest with every id set to "-1".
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
        // Ensures a trailing slash so the relative paths appended later land under the base path;
        // "base/api" becomes "base/api/".
        userUrl = StringUtils.appendIfMissing(userUrl, "/");
        // The user lookup must come first because setUserDep needs the user id and name it fills
        // in.
        LoginUserInfoWithDep userInfo = this.getUserInfoWithDep(token);
        userInfo=this.setUserDep(token, userInfo);

        return userInfo;
    }

    private LoginUserInfoWithDep getUserInfoWithDep(String token) {
        // A cache hit returns the same instance that setUserDep later fills with a department, so
        // the department is kept with the cached entry.
        LoginUserInfoWithDep cacheUserInfo = userCache.getIfPresent(token);
        if (cacheUserInfo != null) {
            return cacheUserInfo;
        }
        Map<String, String> header = new HashMap<>();
        header.put("Satoken", token);
        Date startTime = new Date();
        String result = HttpClientUtil.doGet(userUrl + "userinfo", null, header, 5000);
        System.out.println("用户信息耗时：" + DateTimeUtil.getTimeIntervalStr(startTime, new Date()));
        JSONObject resultJson = JSONObject.parseObject(result);
        // An unparseable reply or a status other than "OK" becomes an HttpServerErrorException
        // with status 401, carrying the service message or a default one, with the
        // RuntimeException as its cause.
        if (resultJson == null || !"OK".equals(resultJson.getString("status"))) {
            String error = resultJson == null ? null : resultJson.getString("message");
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
        // Role ids are joined with commas, so roles with ids "a" and "b" give "a,b"; with no roles
        // array, roleId stays null.
        JSONArray roleObjList = userJson.getJSONArray("roles");
        if (roleObjList != null) {
            List<String> roleList = new ArrayList<>();
            for (int i = 0; i < roleObjList.size(); i++) {
                roleList.add(roleObjList.getJSONObject(i).getString("id"));
            }
            userInfo.setRoleId(String.join(",", roleList));
        }
        userCache.put(token,userInfo);
        return userInfo;
    }

    private LoginUserInfoWithDep setUserDep(String token, LoginUserInfoWithDep userInfo) {
        Map<String, String> header = new HashMap<>();
        header.put("Satoken", token);
        // "无" is the default when no department is found, and the cached department, if any,
        // replaces it.
        if (userInfo.getDepartment() == null) userInfo.setDepartment("无");
        String department = departmentCache.getIfPresent(userInfo.getUserId());
        if (department != null) {
            userInfo.setDepartment(department);
            return userInfo;
        }
        // Searches users by the URL-encoded user name and reads only the first page of at most 100
        // rows.
        String usersUrl = String.format("%ssysAuth/getUsers?key=%s&pageIndex=0&rows=100&state=&orderDirections=desc&orderFields=createTime",
                userUrl, UriUtils.encode(userInfo.getUserName(), StandardCharsets.UTF_8));
        String result = HttpClientUtil.doGet(usersUrl, null, header, 5000);
        JSONObject resultJson = JSONObject.parseObject(result);
        // A failed search is logged and the user is returned with the default department instead
        // of throwing.
        if (!resultJson.getString("status").equals("OK")) {
            String error = resultJson.getString("message");
            log.error("获取用户的部门机构信息失败：" + error);
            return userInfo;
        }
        JSONArray usersObjList = resultJson.getJSONArray("data");
        // Every returned user's first department is cached, not just the match, so later lookups
        // for those users skip the request. The loop stops at the first user whose name equals the
        // login name exactly.
        for (int i = 0; i < usersObjList.size(); i++) {
            JSONObject currUser = usersObjList.getJSONObject(i);
            JSONArray deps = currUser.getJSONArray("departments");
            String dep = "无";
            if (deps != null && deps.size() > 0) {
                dep = deps.getJSONObject(0).getString("name");
            }
            departmentCache.put(currUser.getString("id"),dep);
            if (currUser.getString("name").equals(userInfo.getUserName())) {
                userInfo.setDepartment(dep);
                return userInfo;
            }
        }
        return userInfo;
    }



    /**
     * Resolves the user from the request bound to the current thread.
     */
    public LoginUserInfoWithDep getUserInfo() {
       return getUserInfo(null);
    }
    /**
     * Wrapping the roles in commas makes the search match whole ids only: for roles "12,3" the
     * text is ",12,3,", so admin id "2" finds no ",2," but admin id "3" matches. A null roleId
     * becomes ",null,".
     */
    public Boolean isAdmin(LoginUserInfo userInfo) {
        // 获取当前用户的角色id列表并在头尾添加逗号分隔符后缀
        if (userInfo == null) {
            userInfo = getUserInfo();
        }
        String currentRoles = userInfo.getRoleId();
        currentRoles = "," + currentRoles + ",";

        // 获取管理员的角色id列表，并按逗号分割
        String adminRoles = userRightProperties.getAdminRoleId();
        // One trailing comma in the configured admin ids is trimmed, and empty entries from the
        // split are skipped in the loop.
        if (StringUtils.endsWith(adminRoles, ",")) {
            adminRoles = adminRoles.substring(0, adminRoles.length()-1);
        }
        String[] adminRoleArr = adminRoles.split(",");

        // 循环匹配，如果当前用户的任一角色为管理角色，则为管理员用户
        for (int i = 0; i < adminRoleArr.length; i++) {
            if (adminRoleArr[i].isEmpty()) continue;

            if (currentRoles.indexOf("," + adminRoleArr[i] + ",") > -1) return true;
        }

        return false;
    }
}
