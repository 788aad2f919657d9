package com.garralin.webstore.input.plugin.params;

/**
 * Stand-in for the platform's source parameters of an import task (the task's sourceParams JSON):
 * where the data is, what to do with duplicates, whether to publish render indexes, who imports.
 */
public class ImportSourceParams implements IImportParams {
    private String path;
    /** {@link com.garralin.webstore.input.plugin.model.DataDuplicateStrategyEnum} value; Skip when not given. */
    private Integer dataDuplicateStrategy = 0;
    private Boolean autoCreateIndex;
    private String importUser;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getDataDuplicateStrategy() {
        return dataDuplicateStrategy;
    }

    public void setDataDuplicateStrategy(Integer dataDuplicateStrategy) {
        this.dataDuplicateStrategy = dataDuplicateStrategy;
    }

    public Boolean getAutoCreateIndex() {
        return autoCreateIndex;
    }

    public void setAutoCreateIndex(Boolean autoCreateIndex) {
        this.autoCreateIndex = autoCreateIndex;
    }

    public String getImportUser() {
        return importUser;
    }

    public void setImportUser(String importUser) {
        this.importUser = importUser;
    }
}
