package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.user.LoginUserInfo;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the platform's contract of the login-user service; the project implements it.
 */
public interface LoginUserService {
    LoginUserInfo getUserInfo(HttpServletRequest request);
}
