/*
 * Two parameterless GET endpoints return data for the current caller, both delegating to
 * UserInfoService and wrapping the result with Response.ok. Which user is meant is resolved by the
 * service, not from request input.
 */
package com.garralin.imagedb.api.action.user;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.imagedb.apply.user.LoginUserInfoWithDep;
import com.garralin.imagedb.apply.user.UserInfoService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户信息表现层
 */
@RestController
@RequestMapping("/user")
@Api(tags = "06.01-用户完整信息")
public class UserController {

    @Resource
    private UserInfoService userInfoService;
    @ApiOperation(value = "01-获取当前用户完整信息")
    @GetMapping(value="/fullUserInfo")
    public Response<LoginUserInfoWithDep> getUserInfo(){
        return Response.ok(userInfoService.getUserInfo());
    }

    /**
     * Returns whatever token string the service issues; this layer neither caches nor checks it.
     */
    @ApiOperation(value = "02-获取临时token")
    @GetMapping(value="/temp/token")
    public Response<String> getTempToken(){
        return Response.ok(userInfoService.getTempToken());
    }
}
