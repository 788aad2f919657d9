/*
 * Recycle-bin filter extended with a deleteFile flag.
 */
package com.garralin.imagedb.dataset.dto.recycle;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class RecycleDataDeleteFilterDTO extends RecycleDataFilterDTO {
    /**
     * A boxed Boolean, so it can be null as well as true or false.
     */
    @ApiModelProperty(value = "是否删除文件包")
    private Boolean deleteFile;
}
