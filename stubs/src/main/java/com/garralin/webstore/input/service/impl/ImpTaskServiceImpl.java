package com.garralin.webstore.input.service.impl;

import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;
import com.garralin.webstore.input.constant.TaskStatusEnum;
import com.garralin.webstore.input.dao.ImpTaskDao;
import com.garralin.webstore.input.dao.ImpTaskDataDao;
import com.garralin.webstore.input.dao.ImpTaskDataUnitDao;
import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.dto.ImpTaskCreateDTO;
import com.garralin.webstore.input.dto.ImpTaskDetailDTO;
import com.garralin.webstore.input.entity.ImpTask;
import com.garralin.webstore.input.entity.ImpTaskData;
import com.garralin.webstore.input.entity.ImpTaskDataUnit;
import com.garralin.webstore.input.event.ImportTaskCreatedEvent;
import com.garralin.webstore.input.event.ImportTaskRunningEvent;
import com.garralin.webstore.input.event.ImportTaskStoppedEvent;
import com.garralin.webstore.input.manager.ImportTaskRunner;
import com.garralin.webstore.input.service.ImpSchemeService;
import com.garralin.webstore.input.service.ImpTaskService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Stand-in for the platform's import task service: tasks in tbdm_imp_task, runs on a small pool of
 * worker threads (platform.import.threads, default 2) through ImportTaskRunner.
 */
@Service
public class ImpTaskServiceImpl implements ImpTaskService {
    private static final Logger log = LoggerFactory.getLogger(ImpTaskServiceImpl.class);
    private static final String DEFAULT_TASK_TYPE = "manual";

    @Resource
    private ImpTaskDao taskDao;
    @Resource
    private ImpTaskDataUnitDao unitDao;
    @Resource
    private ImpTaskDataDao dataDao;
    @Resource
    private ImpSchemeService impSchemeService;
    @Resource
    private ImportTaskRunner taskRunner;
    @Resource
    private ApplicationEventPublisher publisher;

    @Value("${platform.import.threads:2}")
    private int threads;

    private ExecutorService executor;
    private final Map<Long, CompletableFuture<Void>> runs = new ConcurrentHashMap<>();

    @PostConstruct
    public void init() {
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newFixedThreadPool(Math.max(1, threads), r -> {
            Thread thread = new Thread(r, "import-task-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    @PreDestroy
    public void shutdown() {
        executor.shutdownNow();
    }

    @Override
    public Long createTask(ImpTaskCreateDTO createDTO) {
        Assert.notNull(createDTO, "请指定入库任务！");
        Assert.notNull(createDTO.getSchemaId(), "请指定入库方案！");
        ImpSchemaDTO schema = impSchemeService.getSchemaDetail(createDTO.getSchemaId());
        Assert.notNull(schema, "入库方案不存在！");
        ImpTask task = new ImpTask();
        task.setName(isBlank(createDTO.getName())
                ? schema.getName() + "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) : createDTO.getName());
        task.setSchemaId(schema.getId());
        task.setSourceParams(createDTO.getSourceParams());
        task.setSettingParams(createDTO.getSettingParams());
        task.setStatus(TaskStatusEnum.Ready.getValue());
        task.setTaskType(isBlank(createDTO.getTaskType()) ? DEFAULT_TASK_TYPE : createDTO.getTaskType());
        String createUser = createDTO.getCreateUser();
        if (isBlank(createUser) && ThreadLocalUtil.getCurrentUser() != null) {
            createUser = ThreadLocalUtil.getCurrentUser().getUserName();
        }
        task.setCreateUser(createUser);
        task.setCreateTime(new Date());
        task.setProgTotal(0L);
        taskDao.insert(task);
        publisher.publishEvent(new ImportTaskCreatedEvent(this, schema, task));
        if (createDTO.isStartTask()) {
            startTask(task.getId());
        }
        return task.getId();
    }

    @Override
    public void startTask(Long taskId) {
        ImpTask task = taskDao.selectByPrimaryKey(taskId);
        Assert.notNull(task, "入库任务不存在！");
        ImpSchemaDTO schema = impSchemeService.getSchemaDetail(task.getSchemaId());
        Assert.isTrue(taskRunner.register(taskId), "入库任务正在执行！");
        CompletableFuture<Void> done = new CompletableFuture<>();
        runs.put(taskId, done);
        try {
            task.setStatus(TaskStatusEnum.Processing.getValue());
            task.setFailMsg(null);
            taskDao.updateStatus(task);
            try {
                publisher.publishEvent(new ImportTaskRunningEvent(this, schema, task));
            } catch (Exception e) {
                log.error("入库任务[" + taskId + "]启动事件处理失败", e);
            }
            LoginUserInfo user = ThreadLocalUtil.getCurrentUser();
            if (user == null && !isBlank(task.getCreateUser())) {
                user = new LoginUserInfo();
                user.setUserName(task.getCreateUser());
            }
            LoginUserInfo runAs = user;
            executor.execute(() -> {
                ThreadLocalUtil.addCurrentUser(runAs);
                try {
                    taskRunner.run(taskId);
                } catch (Throwable e) {
                    log.error("入库任务[" + taskId + "]执行异常", e);
                } finally {
                    ThreadLocalUtil.addCurrentUser(null);
                    runs.remove(taskId, done);
                    done.complete(null);
                }
            });
        } catch (RuntimeException e) {
            taskRunner.unregister(taskId);
            runs.remove(taskId, done);
            done.complete(null);
            throw e;
        }
    }

    @Override
    public void stopTask(Long taskId) {
        ImpTask task = taskDao.selectByPrimaryKey(taskId);
        boolean running = taskRunner.requestStop(taskId);
        if (task == null) {
            log.warn("入库任务不存在：{}", taskId);
        } else if (!running && (task.getStatus() == null || task.getStatus() == TaskStatusEnum.Ready.getValue()
                || task.getStatus() == TaskStatusEnum.Processing.getValue())) {
            task.setStatus(TaskStatusEnum.Stopped.getValue());
            task.setFailMsg("入库任务已终止");
            task.setFinishTime(new Date());
            taskDao.updateStatus(task);
        }
        publisher.publishEvent(new ImportTaskStoppedEvent(this, taskId));
    }

    @Override
    public void disableCache() {
        // nothing is cached
    }

    @Override
    public ImpTask getTask(Long taskId) {
        return taskDao.selectByPrimaryKey(taskId);
    }

    @Override
    public List<ImpTaskData> getTaskData(Long taskId) {
        return dataDao.selectByTaskId(taskId);
    }

    @Override
    public ImpTaskDetailDTO getTaskDetail(Long taskId) {
        ImpTask task = taskDao.selectByPrimaryKey(taskId);
        if (task == null) {
            return null;
        }
        ImpTaskDetailDTO detail = new ImpTaskDetailDTO();
        detail.setTask(task);
        detail.setRunning(taskRunner.isRunning(taskId));
        List<ImpTaskData> dataList = dataDao.selectByTaskId(taskId);
        for (ImpTaskDataUnit unit : unitDao.selectByTaskId(taskId, null, null)) {
            ImpTaskDetailDTO.UnitDetail unitDetail = new ImpTaskDetailDTO.UnitDetail();
            unitDetail.setUnit(unit);
            for (ImpTaskData data : dataList) {
                if (unit.getId().equals(data.getTaskUnitId())) {
                    unitDetail.getDataList().add(data);
                }
            }
            detail.getUnits().add(unitDetail);
        }
        return detail;
    }

    @Override
    public boolean isRunning(Long taskId) {
        return taskRunner.isRunning(taskId);
    }

    @Override
    public boolean waitForTask(Long taskId, long timeoutMs) {
        CompletableFuture<Void> done = runs.get(taskId);
        if (done == null) {
            return true;
        }
        try {
            done.get(Math.max(0, timeoutMs), TimeUnit.MILLISECONDS);
            return true;
        } catch (TimeoutException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
