package com.garralin.webstore.input.manager;

import com.garralin.webstore.input.constant.TaskStatusEnum;
import com.garralin.webstore.input.dao.ImpTaskDao;
import com.garralin.webstore.input.dao.ImpTaskDataDao;
import com.garralin.webstore.input.dao.ImpTaskDataUnitDao;
import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.entity.ImpTask;
import com.garralin.webstore.input.entity.ImpTaskData;
import com.garralin.webstore.input.entity.ImpTaskDataUnit;
import com.garralin.webstore.input.event.ImportTaskFinishedEvent;
import com.garralin.webstore.input.plugin.IImportPlugin;
import com.garralin.webstore.input.plugin.ImportPluginBase;
import com.garralin.webstore.input.plugin.PluginManager;
import com.garralin.webstore.input.plugin.data.IImportData;
import com.garralin.webstore.input.plugin.data.IImportUnit;
import com.garralin.webstore.input.plugin.data.ImportDataBase;
import com.garralin.webstore.input.plugin.event.ImportScanUnitEventArgs;
import com.garralin.webstore.input.plugin.model.ExecuteResult;
import com.garralin.webstore.input.service.ImpSchemeService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's runner of one import task, on the calling thread: creates the
 * schema's plug-in, initialize(source, target, setting), scanData (each scanned unit and its items
 * are stored as they come), prepareImport(), each stored unit through ImportTaskUnitManager,
 * importFinised(), dispose(); then stores the final status (FinishedSuccessed when every item
 * succeeded, FinishedFailed with the first error, Stopped when asked to stop) and publishes
 * ImportTaskFinishedEvent. Any exception fails the task with its message.
 */
@Component
public class ImportTaskRunner {
    private static final Logger log = LoggerFactory.getLogger(ImportTaskRunner.class);

    @Resource
    private ImpTaskDao taskDao;
    @Resource
    private ImpTaskDataUnitDao unitDao;
    @Resource
    private ImpTaskDataDao dataDao;
    @Resource
    private ImpSchemeService impSchemeService;
    @Resource
    private ImportTaskUnitManager unitManager;
    @Resource
    private ApplicationEventPublisher publisher;

    private final Map<Long, RunState> running = new ConcurrentHashMap<>();

    private static class RunState {
        volatile boolean stopRequested;
        volatile IImportPlugin plugin;
    }

    /**
     * Marks the task as running (before it is handed to a worker); false when it already is.
     */
    public boolean register(Long taskId) {
        return running.putIfAbsent(taskId, new RunState()) == null;
    }

    public void unregister(Long taskId) {
        running.remove(taskId);
    }

    public boolean isRunning(Long taskId) {
        return running.containsKey(taskId);
    }

    /**
     * Asks a running task to stop; false when it is not running.
     */
    public boolean requestStop(Long taskId) {
        RunState state = running.get(taskId);
        if (state == null) {
            return false;
        }
        state.stopRequested = true;
        if (state.plugin instanceof ImportPluginBase) {
            ((ImportPluginBase) state.plugin).requestStop();
        }
        return true;
    }

    public void run(Long taskId) {
        RunState state = running.computeIfAbsent(taskId, k -> new RunState());
        ImpTask task = null;
        ImpSchemaDTO schema = null;
        IImportPlugin plugin = null;
        String failMsg = null;
        try {
            task = taskDao.selectByPrimaryKey(taskId);
            if (task == null) {
                log.error("入库任务不存在：{}", taskId);
                return;
            }
            schema = impSchemeService.getSchemaDetail(task.getSchemaId());
            if (schema == null) {
                throw new IllegalStateException("入库方案不存在：" + task.getSchemaId());
            }
            task.setStatus(TaskStatusEnum.Processing.getValue());
            task.setFailMsg(null);
            taskDao.updateStatus(task);
            taskLog(taskId, "开始入库，入库方案：" + schema.getName());
            if (!state.stopRequested) {
                plugin = PluginManager.createImportPlugin(schema.getPlugin());
                state.plugin = plugin;
                if (plugin instanceof ImportPluginBase) {
                    ((ImportPluginBase) plugin).attachTask(taskId, () -> state.stopRequested);
                }
                plugin.initialize(task.getSourceParams(), schema.getParamValues(), task.getSettingParams());
                failMsg = scanAndImport(task, plugin, state);
            }
        } catch (Throwable e) {
            ImportTaskUnitManager.rethrowFatal(e);
            log.error("入库任务[" + taskId + "]执行失败", e);
            failMsg = ImportTaskUnitManager.messageOf(e);
        } finally {
            if (plugin != null) {
                try {
                    plugin.dispose();
                } catch (Throwable e) {
                    ImportTaskUnitManager.rethrowFatal(e);
                    log.error("入库插件释放失败", e);
                }
            }
            if (task != null) {
                finish(task, failMsg, state.stopRequested);
            }
            running.remove(taskId);
        }
        try {
            publisher.publishEvent(new ImportTaskFinishedEvent(this, schema, task));
        } catch (Exception e) {
            log.error("入库任务[" + taskId + "]完成事件处理失败", e);
        }
    }

    /**
     * Scan, prepare, units, importFinised(); returns the task-level failure message or null.
     */
    private String scanAndImport(ImpTask task, IImportPlugin plugin, RunState state) {
        List<ImpTaskDataUnit> units = new ArrayList<>();
        long[] dataCount = {0};
        plugin.addScanDataUnitListener(eventObject -> {
            ImportScanUnitEventArgs args = (ImportScanUnitEventArgs) eventObject;
            units.add(storeUnit(task, args));
            dataCount[0] += args.getImportDataList().size();
        });
        plugin.scanData();
        task.setProgTotal((long) units.size());
        taskDao.updateStatus(task);
        taskLog(task.getId(), String.format("扫描完成：%d个入库单元，%d条数据", units.size(), dataCount[0]));
        if (dataCount[0] == 0) {
            boolean allowEmpty = plugin instanceof ImportPluginBase && ((ImportPluginBase) plugin).isAllowEmptyTask();
            return allowEmpty ? null : "未扫描到数据";
        }
        if (state.stopRequested) {
            return null;
        }
        ExecuteResult prepared = plugin.prepareImport();
        if (prepared != null && !prepared.getSuccess()) {
            return prepared.getErrorMessage() == null ? "入库准备失败" : prepared.getErrorMessage();
        }
        for (ImpTaskDataUnit unit : units) {
            if (state.stopRequested) {
                break;
            }
            unitManager.excuteDataUnit(plugin, unit);
        }
        plugin.importFinised();
        return null;
    }

    /**
     * Stores a scanned unit and its items: the host rows first, then the plug-in's own objects on
     * them (insert()).
     */
    private ImpTaskDataUnit storeUnit(ImpTask task, ImportScanUnitEventArgs args) {
        IImportUnit importUnit = args.getImportUnit();
        ImpTaskDataUnit unitRow = new ImpTaskDataUnit();
        unitRow.setTaskId(task.getId());
        unitRow.setUnitName(importUnit.getName());
        unitRow.setUnitCode(importUnit.getCode());
        unitRow.setUnitPath(importUnit.getPath());
        unitRow.setStatus(TaskStatusEnum.Ready.getValue());
        unitRow.setProgTotal((long) args.getImportDataList().size());
        unitRow.setProgSuccess(0L);
        unitRow.setProgFail(0L);
        unitDao.insert(unitRow);
        importUnit.setTaskId(task.getId());
        importUnit.setId(unitRow.getId());
        importUnit.insert();
        for (IImportData data : args.getImportDataList()) {
            ImpTaskData dataRow = new ImpTaskData();
            dataRow.setTaskId(task.getId());
            dataRow.setTaskUnitId(unitRow.getId());
            dataRow.setDataName(data.getName());
            dataRow.setDataPath(data.getPath());
            if (data instanceof ImportDataBase) {
                dataRow.setDatasetName(((ImportDataBase) data).getDatasetName());
            }
            dataRow.setStatus(TaskStatusEnum.Ready.getValue());
            dataRow.setProgTotal(0L);
            dataRow.setProgSuccess(0L);
            dataRow.setProgFail(0L);
            dataDao.insert(dataRow);
            data.setTaskId(task.getId());
            data.setId(dataRow.getId());
            data.setUnitId(unitRow.getId());
            data.insert();
        }
        return unitRow;
    }

    private void finish(ImpTask task, String failMsg, boolean stopped) {
        try {
            int status;
            String message = failMsg;
            if (failMsg != null) {
                status = TaskStatusEnum.FinishedFailed.getValue();
            } else if (stopped) {
                status = TaskStatusEnum.Stopped.getValue();
                message = ImportTaskUnitManager.STOPPED_MESSAGE;
            } else {
                ImpTaskData failed = null;
                for (ImpTaskData item : dataDao.selectByTaskId(task.getId())) {
                    if (item.getStatus() == null || item.getStatus() != TaskStatusEnum.FinishedSuccessed.getValue()) {
                        failed = item;
                        break;
                    }
                }
                status = failed == null ? TaskStatusEnum.FinishedSuccessed.getValue() : TaskStatusEnum.FinishedFailed.getValue();
                if (failed != null) {
                    message = String.format("[%s]%s", failed.getDataName(),
                            failed.getErrorMsg() == null ? "未入库" : failed.getErrorMsg());
                }
            }
            task.setStatus(status);
            task.setFailMsg(message);
            task.setFinishTime(new Date());
            taskDao.updateStatus(task);
            TaskStatusEnum statusEnum = TaskStatusEnum.getByValue(status);
            taskLog(task.getId(), "入库结束：" + (statusEnum == null ? status : statusEnum.getDesc())
                    + (message == null ? "" : "，" + message));
        } catch (Exception e) {
            log.error("入库任务[" + task.getId() + "]状态保存失败", e);
        }
    }

    private void taskLog(Long taskId, String message) {
        log.info("入库任务[{}] {}", taskId, message);
        try {
            taskDao.appendLog(taskId, ImportTaskUnitManager.line(message));
        } catch (Exception e) {
            log.warn("入库日志记录失败：{}", e.getMessage());
        }
    }
}
