/*
 * Records one push task: its id, name, production flow, receiving party, push time and a status
 * message, all exposed through accessors that Lombok @Data generates.
 */
package com.garralin.imagedb.apply.dto.push;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

@Data
public class ImagePushTaskDTO {

    @ApiModelProperty(value = "标识")
    private String taskId;
    @ApiModelProperty(value = "名称")
    private String taskName;
    @ApiModelProperty(value = "生产流程")
    private String flow;
    @ApiModelProperty(value = "接收方")
    private String acceptor;
    @ApiModelProperty(value = "推送时间")
    private Date pushTime;
    @ApiModelProperty(value = "推送情况")
    private String pushMassage;
}
