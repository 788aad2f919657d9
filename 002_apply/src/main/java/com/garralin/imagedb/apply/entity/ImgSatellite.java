/*
 * Holds one satellite's descriptive and orbital attributes as a plain bean. Lombok's @Data
 * generates its getters, setters, equals, hashCode and toString, and the Swagger annotations
 * describe each field for the API docs.
 */
package com.garralin.imagedb.apply.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.io.Serializable;

@Data
public class ImgSatellite implements Serializable {
    @ApiModelProperty(value = "标识")
    private String id;

    @ApiModelProperty(value = "卫星名称")
    private String name;

    @ApiModelProperty(value = "卫星别名")
    private String alias;

    @ApiModelProperty(value = "卫星编号")
    private String norad_number;

    @ApiModelProperty(value = "传感器类型")
    private String type;

    @ApiModelProperty(value = "分辨率")
    private String resolution;

    @ApiModelProperty(value = "宽幅(千米)")
    private Long cloth_width;

    @ApiModelProperty(value = "国家")
    private String country;

    @ApiModelProperty(value = "轨道1")
    private String line1;

    @ApiModelProperty(value = "轨道2")
    private String line2;

    /**
     * Jackson skips this field when reading and writing JSON, so the sort position never appears
     * in responses and cannot be set from request bodies.
     */
    @ApiModelProperty(value = "顺序")
    @JsonIgnore
    private Integer order;

    /**
     * Held as 0 or 1, per its description, rather than a boolean; nothing here checks the range.
     */
    @ApiModelProperty(value = "是否初始加载 0-否 1-是")
    private Integer is_initial_load;

    @ApiModelProperty(value = "轨道高（Km）")
    private Long orbit_altitude;

    @ApiModelProperty(value = "发射时间")
    private String launch_time;

    @ApiModelProperty(value = "轨道周期")
    private String orbit_period;

    @ApiModelProperty(value = "重放周期")
    private String replay_period;

    @ApiModelProperty(value = "轨道类型")
    private String orbit_type;

    @ApiModelProperty(value = "卫星分类 国产公益、商业卫星、其他")
    private String satellite_classification;

    @ApiModelProperty(value = "是否默认计算 0-否 1-是")
    private Integer is_default_calculate;

    /**
     * Fixed serialization version; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;
}
