package com.garralin.adf.dms.config.dto.user;

/**
 * Stand-in for the platform's signed-in user.
 */
public class LoginUserInfo {
    private String userId;
    private String userName;
    /** comma-separated role ids */
    private String roleId;
    /** administrative division code */
    private String xzqdm;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getXzqdm() {
        return xzqdm;
    }

    public void setXzqdm(String xzqdm) {
        this.xzqdm = xzqdm;
    }
}
