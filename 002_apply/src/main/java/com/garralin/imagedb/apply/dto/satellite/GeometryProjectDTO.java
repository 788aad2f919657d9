/*
 * Pairs a geometry string with source and destination SRIDs for reprojection.
 */
package com.garralin.imagedb.apply.dto.satellite;

import lombok.Data;

@Data
public class GeometryProjectDTO {

    private Integer srcSrid;

    private Integer dstSrid;

    private String geometry;
}
