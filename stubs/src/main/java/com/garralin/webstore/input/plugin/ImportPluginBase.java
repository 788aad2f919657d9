package com.garralin.webstore.input.plugin;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.webstore.input.dao.ImpTaskDao;
import com.garralin.webstore.input.dao.ImpTaskDataDao;
import com.garralin.webstore.input.dao.ImpTaskDataUnitDao;
import com.garralin.webstore.input.plugin.data.IImportData;
import com.garralin.webstore.input.plugin.data.IImportUnit;
import com.garralin.webstore.input.plugin.event.IScanDataUnitListener;
import com.garralin.webstore.input.plugin.event.ImportScanUnitEventArgs;
import com.garralin.webstore.input.plugin.model.ExecuteResult;
import com.garralin.webstore.input.plugin.model.ExecuteResultDetail;
import com.garralin.webstore.input.plugin.params.ImportSourceParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's base of import plug-ins: neutral defaults for every step, the scan
 * listeners, the stop flag and the task/unit/item logs (appended to the log column of
 * tbdm_imp_task / tbdm_imp_task_unit / tbdm_imp_task_data). Subclasses scan, import an item and
 * rebuild a stored item.
 */
public abstract class ImportPluginBase implements IImportPlugin {
    protected Logger log = LoggerFactory.getLogger(getClass());
    protected ImportSourceParams sourceParams;
    protected IImportData currentImportData;
    protected IImportUnit currentImportUnit;
    /** true: a scan that finds nothing is not an error */
    protected boolean allowEmptyTask = false;

    private final List<IScanDataUnitListener> scanDataUnitListeners = new CopyOnWriteArrayList<>();
    private volatile boolean stopRequested = false;
    private volatile BooleanSupplier stopSignal;
    private volatile Long taskId;

    @Override
    public void initialize(String sourceParamsStr, String targetParamsStr, String settingParamsStr) {
        sourceParams = JSONObject.parseObject(sourceParamsStr, ImportSourceParams.class);
        if (sourceParams == null) {
            sourceParams = new ImportSourceParams();
        }
    }

    @Override
    public void addScanDataUnitListener(IScanDataUnitListener listener) {
        if (listener != null) {
            scanDataUnitListeners.add(listener);
        }
    }

    @Override
    public abstract void scanData();

    @Override
    public ExecuteResult prepareImport() {
        return new ExecuteResult();
    }

    @Override
    public ExecuteResult prepareImport(IImportUnit importUnit) {
        currentImportUnit = importUnit;
        return new ExecuteResult();
    }

    @Override
    public abstract ExecuteResultDetail executeImport(IImportData importData);

    @Override
    public void importFinised(IImportUnit importUnit) {
    }

    @Override
    public void importFinised() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public abstract IImportData getImportData(Long dataId);

    /**
     * Hands a scanned unit to the registered listeners (synchronously, in registration order).
     */
    protected void onDataUnitScaned(ImportScanUnitEventArgs eventArgs) {
        for (IScanDataUnitListener listener : scanDataUnitListeners) {
            listener.onDataUnitScaned(eventArgs);
        }
    }

    /**
     * Whether the host was asked to stop the task; long operations poll it.
     */
    public boolean isStopped() {
        if (stopRequested) {
            return true;
        }
        BooleanSupplier signal = stopSignal;
        return signal != null && signal.getAsBoolean();
    }

    protected void onImportDataLog(String message) {
        log.info(message);
        IImportData data = currentImportData;
        if (data != null && data.getId() != null) {
            writeLog(message, () -> dao(ImpTaskDataDao.class).appendLog(data.getId(), line(message)));
        } else {
            onImportUnitLog(message);
        }
    }

    protected void onImportUnitLog(String message) {
        IImportUnit unit = currentImportUnit;
        if (unit != null && unit.getId() != null) {
            log.info(message);
            writeLog(message, () -> dao(ImpTaskDataUnitDao.class).appendLog(unit.getId(), line(message)));
        } else {
            onImportTaskLog(message);
        }
    }

    protected void onImportTaskLog(String message) {
        log.info(message);
        Long id = taskId;
        if (id == null && currentImportUnit != null) {
            id = currentImportUnit.getTaskId();
        }
        if (id != null) {
            Long target = id;
            writeLog(message, () -> dao(ImpTaskDao.class).appendLog(target, line(message)));
        }
    }

    // ---- host side (used by the task runner and ImportTaskUnitManager) ----

    /**
     * Ties the plug-in to a stored task: its task log and the stop signal of the run.
     */
    public void attachTask(Long taskId, BooleanSupplier stopSignal) {
        this.taskId = taskId;
        if (stopSignal != null) {
            this.stopSignal = stopSignal;
        }
    }

    public Long getAttachedTaskId() {
        return taskId;
    }

    public void requestStop() {
        stopRequested = true;
    }

    public boolean isAllowEmptyTask() {
        return allowEmptyTask;
    }

    /**
     * Sets the unit whose log receives unit messages (the host calls it before prepareImport(unit)).
     */
    public void beginImportUnit(IImportUnit importUnit) {
        this.currentImportUnit = importUnit;
    }

    /**
     * Sets the item whose log receives item messages (the host calls it before executeImport).
     */
    public void beginImportData(IImportData importData) {
        this.currentImportData = importData;
    }

    private static <T> T dao(Class<T> type) {
        return SpringContextUtil.getBean(type);
    }

    private static String line(String message) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message + "\n";
    }

    private void writeLog(String message, Runnable write) {
        try {
            write.run();
        } catch (Exception e) {
            log.warn("入库日志记录失败：{}", e.getMessage());
        }
    }
}
