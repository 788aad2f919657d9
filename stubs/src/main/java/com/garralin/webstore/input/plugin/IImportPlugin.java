package com.garralin.webstore.input.plugin;

import com.garralin.webstore.input.plugin.data.IImportData;
import com.garralin.webstore.input.plugin.data.IImportUnit;
import com.garralin.webstore.input.plugin.event.IScanDataUnitListener;
import com.garralin.webstore.input.plugin.model.ExecuteResult;
import com.garralin.webstore.input.plugin.model.ExecuteResultDetail;

/**
 * Stand-in for the platform's import plug-in contract. Life cycle driven by the host:
 * initialize(source, target, setting JSON) → addScanDataUnitListener → scanData (fires the
 * listeners once per unit) → prepareImport() → per unit: prepareImport(unit), executeImport(item)
 * per item, importFinised(unit) → importFinised() → dispose().
 */
public interface IImportPlugin {
    void initialize(String sourceParams, String targetParams, String settingParams);

    void addScanDataUnitListener(IScanDataUnitListener listener);

    void scanData();

    ExecuteResult prepareImport();

    ExecuteResult prepareImport(IImportUnit importUnit);

    ExecuteResultDetail executeImport(IImportData importData);

    void importFinised(IImportUnit importUnit);

    void importFinised();

    void dispose();

    /**
     * A stored data item of this plug-in's kind by id, or null.
     */
    IImportData getImportData(Long dataId);
}
