package com.garralin.webstore.input.plugin.event;

import com.garralin.webstore.input.plugin.data.IImportData;
import com.garralin.webstore.input.plugin.data.IImportUnit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * Stand-in for the platform's "a data unit was scanned" event: the unit and its data items, as one
 * mutable list that listeners and overriding plug-ins may change.
 */
public class ImportScanUnitEventArgs extends EventObject {
    private final IImportUnit importUnit;
    private final List<IImportData> importDataList;

    public ImportScanUnitEventArgs(Object source, IImportUnit importUnit, List<IImportData> importDataList) {
        super(source);
        this.importUnit = importUnit;
        this.importDataList = importDataList != null ? importDataList : new ArrayList<>();
    }

    public IImportUnit getImportUnit() {
        return importUnit;
    }

    public List<IImportData> getImportDataList() {
        return importDataList;
    }
}
