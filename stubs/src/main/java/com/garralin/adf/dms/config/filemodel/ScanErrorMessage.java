package com.garralin.adf.dms.config.filemodel;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the platform's scan error: which model node failed (dataObj), why, and for which
 * data package (its key file).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScanErrorMessage {
    private DatumModelDataObject dataObj;
    private String errorInfo;
    private String mainFilePath;
}
