/*
 * Mutable parameter holder for creating an encrypt task; Lombok @Data supplies accessors, equals,
 * hashCode and toString.
 */
package com.garralin.imagedb.apply.dto.watermark;

import lombok.Data;

@Data
public class EncryptTaskCreateParams {
    private String userInfor;
    private Boolean isSpecifyUserUnit;
    private String code;
    private String contactsName;
    private String contactsPhone;
    private String beginTime;
    private String endTime;
    /**
     * Boxed Boolean, so it can be null as well as true or false.
     */
    private Boolean isEndTimeNoDeadline;
    private String remark;
    /**
     * For this array field, Lombok's generated equals and hashCode compare contents rather than
     * identity.
     */
    private String[] alermEmails;
    private Boolean isUseAlermEmails;
    private String inPath;
    private String outPath;
    private Boolean isCopyData;
    private String agentId;
}
