/*
 * Holds one file belonging to an order, linked to it through fOrderid, as a Lombok @Data record
 * with generated accessors, equals, hashCode and toString; imageType is the code telling which
 * kind of file it is.
 */
package com.garralin.imagedb.apply.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 订单影像实体类
 */
@Data
public class ImgOrderImg implements Serializable {
    /**
     * id
     */
    private String fId;

    /**
     * 订单id
     */
    private String fOrderid;

    /**
     * 影像名字
     */
    private String fDataname;

    /**
     * 影像大小
     */
    private Double fDataSize;

    /**
     * 云量
     */
    private Integer fCloud;

    /**
     * 卫星
     */
    private String fSatellite;

    /**
     * 传感器
     */
    private String fSensor;

    /**
     * 成像时间
     */
    private Date fProductTime;

    /**
     * 影像类型：影像文件（0），rpc文件（1），sqlite文件（2），结构图片（3），缩略图（4）
     */
    private Integer imageType;

    /**
     * 影像子表的id
     */
    private String fDataid;

    /**
     * Kept at 1 so serialized instances stay readable after compatible class changes; changing it
     * rejects data serialized earlier.
     */
    private static final long serialVersionUID = 1L;
}
