package com.garralin.adf.dms.datasource.dto.query;

import java.util.Map;

import lombok.Data;

import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * Stand-in for the platform's query result row: attributes by case-insensitive name, geometry as
 * WKT.
 */
@Data
public class FeatureResult {
    private Object objectId;
    private Map<String, Object> attributes = new LinkedCaseInsensitiveMap<>();
    private String geometry;
}
