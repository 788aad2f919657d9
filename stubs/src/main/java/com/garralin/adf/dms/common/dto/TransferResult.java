package com.garralin.adf.dms.common.dto;

/**
 * Stand-in for the platform's result of copying rows/features from one dataset to another:
 * counts, success flag (false when any row failed or the copy broke off) and the first error.
 */
public class TransferResult {
    private long totalCount;
    private long successCount;
    private long failCount;
    private boolean success = true;
    private String errorMessage;

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public long getFailCount() {
        return failCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
