/*
 * Carries one image data item of a push as a serializable bean; Lombok's @Data generates its
 * accessors, equals, hashCode and toString.
 */
package com.garralin.imagedb.apply.entity;

import lombok.Data;

import java.io.Serializable;

@Data
public class ImgPushData implements Serializable {
    /**
     * 链接id
     */
    private String fId;

    /**
     * 影像数据id
     */
    private String fDataid;

    /**
     * 影像数据名称
     */
    private String fDataname;

    /**
     * 数据量
     */
    private Long fDatasize;

    /**
     * 影像种类
     */
    private Integer fImagetype;

    /**
     * 任务id
     */
    private String fTaskid;

    private static final long serialVersionUID = 1L;
}
