package com.garralin.adf.dms.config.dto.filepackage.create;

import com.garralin.adf.dms.config.filemodel.FileDataUnit;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the platform's request to register a file package (FileDataService.addFileData);
 * the files' fileLocation are relative to the storage node (serverId).
 */
@Data
public class FileDataCreateDTO {
    private String dataName;
    private String datatype;
    private String datumDatasetId;
    private String serverId;
    private String registerUser;
    private Long dataAmount;
    private Long fileModelId;
    private String realPkgName;
    private String mainPath;
    private Boolean isOnServer;
    private String srcMainPath;
    private List<FileDataUnit> files;
}
