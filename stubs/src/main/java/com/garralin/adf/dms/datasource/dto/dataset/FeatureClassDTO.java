package com.garralin.adf.dms.datasource.dto.dataset;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the platform's feature-class description.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FeatureClassDTO extends DatasetDTO {
}
