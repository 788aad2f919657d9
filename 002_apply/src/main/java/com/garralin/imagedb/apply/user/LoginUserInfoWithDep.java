package com.garralin.imagedb.apply.user;

import com.garralin.adf.dms.config.dto.user.LoginUserInfo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 登录用户信息，带部门
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LoginUserInfoWithDep extends LoginUserInfo {

    /**
     * 部门名称
     */
    private String department;
}
