package com.garralin.webstore.input.manager;

import com.garralin.webstore.input.constant.TaskStatusEnum;
import com.garralin.webstore.input.dao.ImpTaskDataDao;
import com.garralin.webstore.input.dao.ImpTaskDataUnitDao;
import com.garralin.webstore.input.entity.ImpTaskData;
import com.garralin.webstore.input.entity.ImpTaskDataUnit;
import com.garralin.webstore.input.plugin.IImportPlugin;
import com.garralin.webstore.input.plugin.ImportPluginBase;
import com.garralin.webstore.input.plugin.data.IImportData;
import com.garralin.webstore.input.plugin.data.ImportDataBase;
import com.garralin.webstore.input.plugin.data.ImportUnit;
import com.garralin.webstore.input.plugin.model.ExecuteResult;
import com.garralin.webstore.input.plugin.model.ExecuteResultDetail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's runner of one stored import unit on an initialized, prepared
 * plug-in: prepareImport(unit), executeImport for each of its stored data items (one failing item
 * does not stop the others), importFinised(unit); statuses and progress go to
 * tbdm_imp_task_unit / tbdm_imp_task_data.
 */
@Component
public class ImportTaskUnitManager {
    private static final Logger log = LoggerFactory.getLogger(ImportTaskUnitManager.class);
    static final String STOPPED_MESSAGE = "入库任务已终止";

    @Resource
    private ImpTaskDataUnitDao unitDao;
    @Resource
    private ImpTaskDataDao dataDao;

    /**
     * Runs the unit; true when every data item was imported. The given row gets the final status
     * and progress.
     */
    public boolean excuteDataUnit(IImportPlugin plugin, ImpTaskDataUnit unitRow) {
        ImpTaskDataUnit row = unitDao.selectByPrimaryKey(unitRow.getId());
        if (row == null) {
            row = unitRow;
        }
        ImportUnit unit = ImportUnit.fromRow(row);
        ImportPluginBase base = plugin instanceof ImportPluginBase ? (ImportPluginBase) plugin : null;
        if (base != null) {
            if (base.getAttachedTaskId() == null) {
                base.attachTask(row.getTaskId(), null);
            }
            base.beginImportUnit(unit);
            base.beginImportData(null);
        }
        List<ImpTaskData> items = dataDao.selectByUnitId(row.getId());
        long success = 0;
        long fail = 0;
        row.setStatus(TaskStatusEnum.Processing.getValue());
        row.setProgTotal((long) items.size());
        row.setProgSuccess(0L);
        row.setProgFail(0L);
        save(row, unitRow);

        String prepareError;
        try {
            ExecuteResult result = plugin.prepareImport(unit);
            prepareError = result == null || result.getSuccess() ? null
                    : (result.getErrorMessage() == null ? "入库单元准备失败" : result.getErrorMessage());
        } catch (Throwable e) {
            rethrowFatal(e);
            log.error("入库单元[" + row.getUnitName() + "]准备失败", e);
            prepareError = messageOf(e);
        }
        if (prepareError != null) {
            unitLog(row, "入库单元准备失败：" + prepareError);
            for (ImpTaskData item : items) {
                failItem(item, "入库单元准备失败：" + prepareError);
            }
            row.setProgFail((long) items.size());
            row.setStatus(TaskStatusEnum.FinishedFailed.getValue());
            save(row, unitRow);
            return false;
        }

        for (ImpTaskData item : items) {
            if (base != null && base.isStopped()) {
                failItem(item, STOPPED_MESSAGE);
                fail++;
            } else if (executeItem(plugin, base, item)) {
                success++;
            } else {
                fail++;
            }
            row.setProgSuccess(success);
            row.setProgFail(fail);
            save(row, unitRow);
        }
        if (base != null) {
            base.beginImportData(null);
        }
        try {
            plugin.importFinised(unit);
        } catch (Throwable e) {
            rethrowFatal(e);
            log.error("入库单元[" + row.getUnitName() + "]入库后处理失败", e);
            unitLog(row, "入库后处理失败：" + messageOf(e));
        }
        row.setStatus(fail == 0 ? TaskStatusEnum.FinishedSuccessed.getValue() : TaskStatusEnum.FinishedFailed.getValue());
        save(row, unitRow);
        unitLog(row, String.format("入库单元完成：成功%d条，失败%d条", success, fail));
        return fail == 0;
    }

    private boolean executeItem(IImportPlugin plugin, ImportPluginBase base, ImpTaskData item) {
        item.setStatus(TaskStatusEnum.Processing.getValue());
        dataDao.updateStatus(item);
        IImportData data = null;
        try {
            data = plugin.getImportData(item.getId());
        } catch (Throwable e) {
            rethrowFatal(e);
            log.warn("入库数据[{}]读取失败：{}", item.getDataName(), messageOf(e));
        }
        if (data == null) {
            data = ImportDataBase.load(item.getId());
        }
        if (data == null) {
            failItem(item, "入库数据不存在");
            return false;
        }
        if (base != null) {
            base.beginImportData(data);
        }
        ExecuteResultDetail detail;
        try {
            detail = plugin.executeImport(data);
            if (detail == null) {
                detail = new ExecuteResultDetail("入库插件未返回入库结果");
            }
        } catch (Throwable e) {
            rethrowFatal(e);
            log.error("数据[" + item.getDataName() + "]入库失败", e);
            detail = new ExecuteResultDetail(messageOf(e));
            dataDao.appendLog(item.getId(), line("入库失败：" + messageOf(e)));
        }
        boolean ok = detail.getSuccess();
        long total = detail.getTotalCount();
        long successCount = detail.getSuccessCount();
        long failCount = detail.getFailCount();
        if (!ok && total == 0 && successCount == 0 && failCount == 0) {
            total = 1;
            failCount = 1;
        }
        item.setStatus(ok ? TaskStatusEnum.FinishedSuccessed.getValue() : TaskStatusEnum.FinishedFailed.getValue());
        item.setProgTotal(total);
        item.setProgSuccess(successCount);
        item.setProgFail(failCount);
        item.setErrorMsg(ok ? detail.getErrorMessage() : (detail.getErrorMessage() == null ? "入库失败" : detail.getErrorMessage()));
        dataDao.updateStatus(item);
        return ok;
    }

    private void failItem(ImpTaskData item, String message) {
        item.setStatus(TaskStatusEnum.FinishedFailed.getValue());
        item.setProgTotal(1L);
        item.setProgSuccess(0L);
        item.setProgFail(1L);
        item.setErrorMsg(message);
        dataDao.updateStatus(item);
    }

    private void save(ImpTaskDataUnit row, ImpTaskDataUnit callerRow) {
        unitDao.updateStatus(row);
        if (callerRow != row) {
            callerRow.setStatus(row.getStatus());
            callerRow.setProgTotal(row.getProgTotal());
            callerRow.setProgSuccess(row.getProgSuccess());
            callerRow.setProgFail(row.getProgFail());
        }
    }

    private void unitLog(ImpTaskDataUnit row, String message) {
        log.info("[{}] {}", row.getUnitName(), message);
        unitDao.appendLog(row.getId(), line(message));
    }

    static String line(String message) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message + "\n";
    }

    static String messageOf(Throwable e) {
        String message = e.getMessage();
        return message == null || message.isEmpty() ? e.getClass().getSimpleName() : message;
    }

    static void rethrowFatal(Throwable e) {
        if (e instanceof VirtualMachineError) {
            throw (VirtualMachineError) e;
        }
    }
}
