package com.garralin.adf.dms.datasource.dto.datum.create;

import lombok.Data;

/**
 * Stand-in for the platform's new thumbnail of a datum.
 */
@Data
public class ThumbCreateDTO {
    private Integer size;
    private String dataId;
    private String datasetId;
    private byte[] image;
}
