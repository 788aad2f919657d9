package com.garralin.webstore.input.plugin.model;

/**
 * Stand-in for the platform's result of importing one data item: the success flag and message of
 * {@link ExecuteResult} plus counts (1/1/0 or 1/0/1 for a package, feature counts for a vector).
 */
public class ExecuteResultDetail extends ExecuteResult {
    private long totalCount;
    private long successCount;
    private long failCount;

    public ExecuteResultDetail() {
    }

    public ExecuteResultDetail(String errorMessage) {
        super(errorMessage);
    }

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
}
