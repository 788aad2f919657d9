/*
 * Parameter holder for creating an embed task; Lombok @Data generates accessors, equals, hashCode
 * and toString for each field.
 */
package com.garralin.imagedb.apply.dto.watermark;

import lombok.Data;

@Data
public class EmbedTaskCreateParams {
    private String userInfor;
    private String code;
    private String distributor;
    private String distributionOperator;
    private String remark;
    private String inPath;
    private String outPath;
    /**
     * Boxed Boolean, so it stays null when unset.
     */
    private Boolean isCopyData;
    private String agentId;
}
