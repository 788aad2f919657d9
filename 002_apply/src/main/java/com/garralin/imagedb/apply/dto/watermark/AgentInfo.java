/*
 * Id and host name of one watermark service agent.
 */
package com.garralin.imagedb.apply.dto.watermark;

import lombok.Data;

/**
 * 水印服务代理信息
 */
@Data
public class AgentInfo {
    private String agentId;
    private String hostName;
}
