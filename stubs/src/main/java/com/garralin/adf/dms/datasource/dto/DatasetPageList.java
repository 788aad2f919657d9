package com.garralin.adf.dms.datasource.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the platform's page of datasets, with the number of datasets of each type.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DatasetPageList {
    private List<SimpleDatasetDTO> list;
    private Long total;
    private Map<Integer, Integer> typeCounts;
}
