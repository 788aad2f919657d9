package com.garralin.adf.dms.config.filemodel;

import com.garralin.adf.dms.config.entity.DmFileData;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Stand-in for the platform's scan result of one data package: the package (data), its key file
 * (mainFilePath), whether every required member was found (scanResult) and the errors if not.
 */
@Data
public class ScanFileResultParam {
    private DmFileData data;
    private String mainFilePath;
    private Boolean scanResult;
    private List<ScanErrorMessage> errorMessages = new ArrayList<>();
}
