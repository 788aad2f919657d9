package com.garralin.adf.dms.datasource.dto.create;

import com.garralin.adf.dms.common.dto.FieldDTO;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the platform's field changes of a dataset (fields to add).
 */
@Data
public class FieldsEditDTO {
    private List<FieldDTO> addFields;
}
