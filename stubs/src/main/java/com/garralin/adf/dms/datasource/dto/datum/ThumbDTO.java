package com.garralin.adf.dms.datasource.dto.datum;

import lombok.Data;

/**
 * Stand-in for the platform's thumbnail of a datum (PNG, base64).
 */
@Data
public class ThumbDTO {
    private String dataId;
    private Integer size;
    private String imageBase64;
}
