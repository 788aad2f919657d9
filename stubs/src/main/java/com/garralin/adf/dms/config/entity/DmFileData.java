package com.garralin.adf.dms.config.entity;

import com.garralin.adf.dms.config.filemodel.FileDataUnit;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the platform's registered file package (table tbdm_file_data); catalogFiles is the
 * JSON array of its FileDataUnit.
 */
@Data
public class DmFileData {
    private String dataId;
    private String dataName;
    private String datatype;
    private Long dataAmount;
    private String mainPath;
    private String srcMainPath;
    private String realPkgName;
    private String serverId;
    private Integer isOnServer;
    private Long containsRootFolder;
    private String catalogFiles;
    private List<FileDataUnit> files;
}
