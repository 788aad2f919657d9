/*
 * Describes one image attached to an order, including identity, size, cloud cover and the
 * satellite, sensor and product time; Lombok supplies the accessors and Swagger the documentation.
 */
package com.garralin.imagedb.apply.dto.apply;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

/**
 * 订单附属影像信息
 */
@Data
@ApiModel("影像数据订单的附属影像信息")
public class ImageOrderImgDTO {

    @ApiModelProperty(value = "数据Id", required = false)
    private Integer dataid;

    @ApiModelProperty(value = "数据名称", required = false)
    private String dataname;

    @ApiModelProperty(value = "数据量大小", required = false)
    private Double datasize;

    @ApiModelProperty(value = "云量", required = false)
    private Integer cloud;

    @ApiModelProperty(value = "卫星名称", required = false)
    private String satellite;

    @ApiModelProperty(value = "传感器", required = false)
    private String sensor;

    /**
     * Jackson writes and reads this Date as yyyy-MM-dd HH:mm:ss in GMT+8, so the text shows UTC+8
     * clock time whatever the server's own time zone is.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @ApiModelProperty(value = "产品时间", required = false)
    private Date producttime;
}
