/*
 * Holds an image record's id, name, satellite and sensor, plus an archive-name prefix and the id
 * of its matched data.
 */
package com.garralin.imagedb.dataset.dto.match;

import lombok.Data;

@Data
public class ImageMatchDataDTO {

    /**影像数据Id*/
    private String dataId;

    /**影像数据名称*/
    private String dataName;

    /**卫星*/
    private String satellite;

    /**传感器*/
    private String sensor;

    /**压缩包文件名，去掉后缀*/
    private String matchDataNamePrefix;

    /**所匹配数据的id*/
    private String matchDataId;
}
