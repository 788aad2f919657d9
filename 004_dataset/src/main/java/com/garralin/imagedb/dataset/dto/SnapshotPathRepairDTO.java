/*
 * Carries a request to repair snapshot paths for one dataset: the dataset identifier, the folder
 * path used before and the folder path to use now. Accessors are plain field reads and writes, and
 * equals, hashCode and toString cover all three values.
 */
package com.garralin.imagedb.dataset.dto;

import io.swagger.annotations.ApiModelProperty;

/**
 * 快视图路径修复
 */
public class SnapshotPathRepairDTO {

    @ApiModelProperty(value = "数据集标识")
    private String datasetId;

    /**
     * The old and new folder paths are stored exactly as given; no trimming or separator handling
     * happens here.
     */
    @ApiModelProperty(value = "原快视图文件夹路径")
    private String oldSnapshotPath;

    @ApiModelProperty(value = "现快视图文件夹路径")
    private String newSnapshotPath;

    public String getDatasetId() {
        return this.datasetId;
    }

    public String getOldSnapshotPath() {
        return this.oldSnapshotPath;
    }

    public String getNewSnapshotPath() {
        return this.newSnapshotPath;
    }

    public void setDatasetId(final String datasetId) {
        this.datasetId = datasetId;
    }

    public void setOldSnapshotPath(final String oldSnapshotPath) {
        this.oldSnapshotPath = oldSnapshotPath;
    }

    public void setNewSnapshotPath(final String newSnapshotPath) {
        this.newSnapshotPath = newSnapshotPath;
    }

    /**
     * Matches field by field, with null equal only to null. The canEqual call on other lets a
     * subclass opt out and keeps equality symmetric.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SnapshotPathRepairDTO)) return false;
        final SnapshotPathRepairDTO other = (SnapshotPathRepairDTO) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$datasetId = this.getDatasetId();
        final Object other$datasetId = other.getDatasetId();
        if (this$datasetId == null ? other$datasetId != null : !this$datasetId.equals(other$datasetId)) return false;
        final Object this$oldSnapshotPath = this.getOldSnapshotPath();
        final Object other$oldSnapshotPath = other.getOldSnapshotPath();
        if (this$oldSnapshotPath == null ? other$oldSnapshotPath != null : !this$oldSnapshotPath.equals(other$oldSnapshotPath))
            return false;
        final Object this$newSnapshotPath = this.getNewSnapshotPath();
        final Object other$newSnapshotPath = other.getNewSnapshotPath();
        if (this$newSnapshotPath == null ? other$newSnapshotPath != null : !this$newSnapshotPath.equals(other$newSnapshotPath))
            return false;
        return true;
    }

    /**
     * Declared here with no parent method to override. A subclass that overrides it to test for
     * its own type will not equal a plain instance.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof SnapshotPathRepairDTO;
    }

    /**
     * Uses multiplier 59 and adds 43 for each null. With all three fields null: 1*59+43 = 102,
     * then 102*59+43 = 6061, then 6061*59+43 = 357642.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $datasetId = this.getDatasetId();
        result = result * PRIME + ($datasetId == null ? 43 : $datasetId.hashCode());
        final Object $oldSnapshotPath = this.getOldSnapshotPath();
        result = result * PRIME + ($oldSnapshotPath == null ? 43 : $oldSnapshotPath.hashCode());
        final Object $newSnapshotPath = this.getNewSnapshotPath();
        result = result * PRIME + ($newSnapshotPath == null ? 43 : $newSnapshotPath.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "SnapshotPathRepairDTO(datasetId=" + this.getDatasetId() + ", oldSnapshotPath=" + this.getOldSnapshotPath() + ", newSnapshotPath=" + this.getNewSnapshotPath() + ")";
    }
}
