/*
 * Carries an edit to one satellite requirement: which object to change and its new task-planning
 * status, with Lombok supplying the accessors.
 */
package com.garralin.imagedb.apply.dto.satellite;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class SatelliteRequirementEditDTO {
    @ApiModelProperty("objectId")
    private String objectId;
    @ApiModelProperty("任务规划状态：可行性分析中 规划采集中 已采集 无法响应")
    private String planningStatus;
}
