package com.garralin.adf.dms.datasource.dto.query;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Stand-in for the platform's query result.
 */
@Data
public class DataQueryResult {
    private String id;
    private String name;
    private String aliasName;
    private Long total;
    private List<ReturnField> fields = new ArrayList<>();
    private List<FeatureResult> data = new ArrayList<>();
    private String errorMessage;
}
