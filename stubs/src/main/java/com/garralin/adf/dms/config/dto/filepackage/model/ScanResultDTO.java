package com.garralin.adf.dms.config.dto.filepackage.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the platform's summary of a folder scan: dataCount = data packages found (key
 * files matched, valid or not); 0 means the folder does not fit the file-structure model.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScanResultDTO {
    private int dataCount;
}
