/*
 * Carries the result of a file download check: a Boolean verdict, a message for the user, a
 * download permit and the data identifier.
 */
package com.garralin.imagedb.dataset.dto.query;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class FileDataDownloadCheckResultDTO {

    @ApiModelProperty(value = "是否可以下载")
    private Boolean canDownload;

    @ApiModelProperty(value = "提示信息")
    private String message;

    @ApiModelProperty(value = "下载许可")
    private String permit;

    @ApiModelProperty(value = "数据标识")
    private String dataId;

}
