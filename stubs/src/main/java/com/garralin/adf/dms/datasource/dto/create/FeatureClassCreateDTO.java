package com.garralin.adf.dms.datasource.dto.create;

import com.garralin.adf.dms.common.dto.FieldDTO;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the platform's feature-class creation request: the geometry column comes from
 * featureType (a gis FeatureType value) and srid; fields are the attribute fields.
 */
@Data
public class FeatureClassCreateDTO {
    private String name;
    private String aliasName;
    private String dsKey;
    private int featureType;
    private int srid;
    private List<FieldDTO> fields;
}
