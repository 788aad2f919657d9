package com.garralin.webstore.input.plugin.data;

/**
 * Stand-in for the platform's import item of a vector file (e.g. a shapefile; path = the file,
 * name = its layer, datasetName = the target dataset).
 */
public class ImportVector extends ImportDataBase {
    public static final String DATA_TYPE = "vector";

    /**
     * A stored vector item by id, or null when unknown (or not a vector item).
     */
    public static ImportVector getImportData(Long id) {
        ImportDataBase data = load(id);
        return data instanceof ImportVector ? (ImportVector) data : null;
    }

    @Override
    protected String getDataType() {
        return DATA_TYPE;
    }
}
