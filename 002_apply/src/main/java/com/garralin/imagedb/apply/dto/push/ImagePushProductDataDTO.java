/*
 * Holds a pushed product item's metadata, storage path and service URL; Lombok @Data generates
 * accessors, and none of the fields carry Swagger annotations.
 */
package com.garralin.imagedb.apply.dto.push;

import lombok.Data;

import java.util.Date;

@Data
public class ImagePushProductDataDTO {

    private String dataId;
    private String imageClassification;
    private String name;
    private Double resolution;
    private String geometry;
    private Date scenetime;
    private String dataPath;
    private String serviceUrl;
    private String objectId;
}
