package com.garralin.adf.dms.config.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's right settings (prefix {@code right}).
 */
@Component
@ConfigurationProperties(prefix = "right")
public class UserRightProperties {
    /** comma-separated role ids of administrators */
    private String adminRoleId;

    public String getAdminRoleId() {
        return adminRoleId;
    }

    public void setAdminRoleId(String adminRoleId) {
        this.adminRoleId = adminRoleId;
    }
}
