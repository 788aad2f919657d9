package com.garralin.adf.dms.datasource.dto;

import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import lombok.Data;

/**
 * Stand-in for the platform's meta information of a dataset; only its render index is called.
 */
@Data
public class DatasetMetaDTO {
    private DatasetRenderDTO render;
}
