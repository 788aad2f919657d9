package com.garralin.webstore.input.plugin.data;

/**
 * Stand-in for the platform's import item of a datum (file package): its scanned file data
 * (JSON of DmFileData) travels with it and is stored in tbdm_imp_task_data.file_data.
 */
public class ImportDatum extends ImportDataBase {
    public static final String DATA_TYPE = "datum";

    private String fileData;

    /**
     * A stored datum by id, or null when unknown (or not a datum).
     */
    public static ImportDatum getImportData(Long id) {
        ImportDataBase data = load(id);
        return data instanceof ImportDatum ? (ImportDatum) data : null;
    }

    @Override
    protected String getDataType() {
        return DATA_TYPE;
    }

    @Override
    protected String getStoredContent() {
        return fileData;
    }

    @Override
    protected void setStoredContent(String content) {
        this.fileData = content;
    }

    public String getFileData() {
        return fileData;
    }

    public void setFileData(String fileData) {
        this.fileData = fileData;
    }
}
