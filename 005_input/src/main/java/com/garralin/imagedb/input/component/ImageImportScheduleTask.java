/*
 * Runs recurring archive-import jobs. Each ImgScheduleTask row names an import task, a start time,
 * an interval in hours and an optional end time, and becomes a fixed-rate job on a five-thread
 * scheduler. At startup, enabled schedules whose import task is Processing are reloaded;
 * beginScheduleTask and stopScheduleTask start and cancel one while running. The in-memory tasks
 * map, keyed by schedule id, is the only record of what is scheduled. Each run rebuilds the import
 * plugin, scans for data units, saves unit and data rows and imports each unit. Once the next run
 * would pass the end time, it cancels itself, disables the row and settles the import task's
 * status.
 */
package com.garralin.imagedb.input.component;

import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;

import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.imagedb.input.dao.ImgScheduleTaskDao;
import com.garralin.imagedb.input.entity.ImgScheduleTask;
import com.garralin.webstore.input.constant.TaskStatusEnum;
import com.garralin.webstore.input.dao.ImpTaskDao;
import com.garralin.webstore.input.dao.ImpTaskDataDao;
import com.garralin.webstore.input.dao.ImpTaskDataUnitDao;
import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.entity.ImpTask;
import com.garralin.webstore.input.entity.ImpTaskData;
import com.garralin.webstore.input.entity.ImpTaskDataUnit;
import com.garralin.webstore.input.manager.ImportTaskUnitManager;
import com.garralin.webstore.input.plugin.IImportPlugin;
import com.garralin.webstore.input.plugin.PluginManager;
import com.garralin.webstore.input.plugin.data.IImportData;
import com.garralin.webstore.input.plugin.data.IImportUnit;
import com.garralin.webstore.input.plugin.event.ImportScanUnitEventArgs;
import com.garralin.webstore.input.plugin.model.ExecuteResult;
import com.garralin.webstore.input.service.ImpSchemeService;
import com.garralin.webstore.input.service.ImpTaskService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class ImageImportScheduleTask {
    private final static Logger log = LoggerFactory.getLogger(ImageImportScheduleTask.class);

    @Resource
    private ImgScheduleTaskDao scheduleTaskDao;

    @Resource
    private ImpTaskService impTaskService;

    @Resource
    private ImpSchemeService schemeService;

    @Resource
    private ImpTaskDao taskDao;

    @Resource
    private ImpTaskDataUnitDao taskDataUnitDao;

    @Resource
    private ImpTaskDataDao taskDataDao;

    @Resource
    private ImportTaskUnitManager taskUnitManager;

    /**
     * All schedules share five threads, so at most five runs execute at once; runs of one
     * fixed-rate job never overlap each other.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);
    /**
     * Keyed by schedule id and used both by callers and by scheduler threads (executeTask cancels
     * itself), hence the concurrent map; an entry exists only while its job is scheduled in this
     * process.
     */
    private final Map<String,RunningScheduler> tasks = new ConcurrentHashMap<>();

    /**
     * 初始化定时任务
     */
    @PostConstruct
    public void initSchedules() {
        try {
            List<ImgScheduleTask> scheduleTasks = scheduleTaskDao.selectAllEnableTask();
            //只处理入库中的任务对应的定时任务
            List<Long> status = new ArrayList<>();
            // The enum value is turned into a string and parsed back to fit the List<Long> status
            // filter.
            status.add(Long.parseLong(TaskStatusEnum.Processing.getValue()+""));
            List<ImpTask> impTaskList = taskDao.selectByStatus(status,null,null,null);
            // With no import task in Processing state, no schedule is loaded at all, even enabled
            // ones.
            if(impTaskList==null||impTaskList.size()==0)
                return;
            List<Long> impTaskIdList = ListUtil.convertAll(impTaskList,ImpTask::getId);
            for (ImgScheduleTask task : scheduleTasks) {
                //获取此任务的下一次入库时间
                Date dateNow = new Date();
                Date startDate = task.getStartTime();
                // Interval is stored in hours; an interval of 2 gives a period of 7200 seconds.
                long period = task.getInterval() * 3600L;
                Date nextDate = getNextDate(dateNow, startDate, period);
                // Schedules whose import task is not Processing are skipped and stay enabled in
                // the table.
                if (!impTaskIdList.contains(task.getImpTaskId()))
                    continue;
                // A schedule whose next run would fall after its end time is not scheduled: it is
                // disabled in the object and in the table, and its import task is stopped.
                if (task.getEndTime() != null && nextDate.after(task.getEndTime())) {
                    //终止定时任务并终止入库定时任务
                    task.setEnable(ConstantsValue.FALSE_VALUE);
                    scheduleTaskDao.disableTask(task.getId());
                    impTaskService.stopTask(task.getImpTaskId());
                    continue;
                } else {
                    log.info("自动归档入库[" + task.getName() + "]添加定时任务");
                    // A failure for one schedule is logged without aborting the rest of the loop.
                    try {
                        addScheduleTask(task);
                    }catch(Exception e){
                        log.error("自动归档入库[" + task.getName() + "]添加定时任务失败",e);
                    }
                }
            }
        } catch (Exception e) {
            log.error("自动归档入库定时任务初始化失败", e);
        }
    }
    @PreDestroy
    public void stopSchedules() {
        shutdownScheduler();
    }

    /**
     * 创建自动归档任务
     * @param task
     */
    public String createScheduleTask(ImgScheduleTask task){
        // Id is a random UUID without dashes, 32 hex characters; the row is only inserted here and
        // no job runs until beginScheduleTask.
        task.setId(UUID.randomUUID().toString().replace("-",""));
        scheduleTaskDao.insert(task);
        return task.getId();
    }
    /**
     * 启动自动归档入库任务
     * @param impTaskId
     * @param userName
     */
    public void beginScheduleTask(Long impTaskId,String userName){
        // Only the first schedule row for the import task is used, as in hasScheduleTask and
        // stopScheduleTask.
        List<ImgScheduleTask> scheduleTaskList = scheduleTaskDao.selectByImpTaskId(impTaskId);
        if(scheduleTaskList==null||scheduleTaskList.size()==0)
            return;
        ImgScheduleTask scheduleTask = scheduleTaskList.get(0);
        //获取此任务的下一次入库时间
        Date dateNow = new Date();
        Date startDate = scheduleTask.getStartTime();
        long period = scheduleTask.getInterval() * 3600L;
        Date nextDate = getNextDate(dateNow, startDate, period);
        // Past the end time the method returns quietly: nothing is scheduled and the row is left
        // unchanged.
        if(scheduleTask.getEndTime()!=null&&nextDate.after(scheduleTask.getEndTime())){
            return;
        }
        //添加定时任务
        scheduleTask.setUser(userName);
        addScheduleTask(scheduleTask);
    }
    public Boolean hasScheduleTask(Long impTaskId){
        List<ImgScheduleTask> scheduleTaskList = scheduleTaskDao.selectByImpTaskId(impTaskId);
        if(scheduleTaskList==null||scheduleTaskList.size()==0)
            return false;
        ImgScheduleTask scheduleTask = scheduleTaskList.get(0);
        // Answers from the in-memory map, so it tells whether a job is scheduled in this process,
        // not what the row's enable flag says.
        return tasks.get(scheduleTask.getId())!=null;
    }
    public void stopScheduleTask(Long impTaskId){
        List<ImgScheduleTask> scheduleTaskList = scheduleTaskDao.selectByImpTaskId(impTaskId);
        if(scheduleTaskList==null||scheduleTaskList.size()==0)
            return;
        ImgScheduleTask scheduleTask = scheduleTaskList.get(0);
        cancelScheduleTask(scheduleTask.getId());
    }
    /**
     * 添加定时任务
     * @param task
     */
    private void addScheduleTask(ImgScheduleTask task){
        //判断当前时间和开始日期
        Date dateNow = new Date();
        Date startDate = task.getStartTime();
        long period = task.getInterval() * 3600L;
        Date nextDate = getNextDate(dateNow,startDate,period);

        // 调度周期任务
        long initialDelay = DateUtil.between(dateNow,nextDate, DateUnit.SECOND);
        // The lambda captures this task instance, so every run updates the same object.
        // scheduleAtFixedRate rejects a period of zero or less with IllegalArgumentException.
        ScheduledFuture<?> future = scheduler.scheduleAtFixedRate(() -> executeTask(task), initialDelay, period, TimeUnit.SECONDS);
        //添加循环任务
        RunningScheduler runningScheduler = new RunningScheduler();
        runningScheduler.future = future;
        tasks.put(task.getId(),runningScheduler);
    }
    /**
     * 任务执行逻辑
     */
    private void executeTask(ImgScheduleTask task) {
        // Re-read on every run so that deletion of the import task is noticed and the schedule
        // cancels itself.
        ImpTask impTask = taskDao.selectByPrimaryKey(task.getImpTaskId());
        //任务已被删除
        if(impTask==null) {
            cancelScheduleTask(task.getId());
            return;
        }
        //创建扫描入库任务
        try {
            // Plugin setup and scan failures, including the no-data exception from scanImport, are
            // caught so the bookkeeping below still runs and the job keeps firing.
            ImpSchemaDTO impSchemaDTO = schemeService.getSchemaDetail(impTask.getSchemaId());
            Assert.notNull(impSchemaDTO.getPlugin(), "未获取到入库插件");
            IImportPlugin importPlugin = PluginManager.createImportPlugin(impSchemaDTO.getPlugin());
            importPlugin.initialize(impTask.getSourceParams(), impSchemaDTO.getParamValues(),impTask.getSettingParams());
            scanImport(impTask,impSchemaDTO,importPlugin,task.getUser());
        }catch(Exception e){
            log.error("自动归档入库任务["+task.getName()+"]创建失败！", e);
        }
        // Counted and timestamped even when the run failed.
        task.setLastPerformTime(new Date());
        task.setPerformTimes(task.getPerformTimes()+1);
        scheduleTaskDao.updateByPrimaryKey(task);

        //判断是否需要终止定时任务
        Date dateNow = new Date();
        Date startDate = task.getStartTime();
        long period = task.getInterval() * 3600L;
        // Measured after this run: with hourly runs from 08:00 and end 12:00, the 11:00 run gets
        // next 12:00, not after the end, so the 12:00 run still happens and then stops the
        // schedule.
        Date nextDate = getNextDate(dateNow,startDate,period);
        if(task.getEndTime()!=null&&nextDate.after(task.getEndTime())){
            //终止定时任务
            cancelScheduleTask(task.getId());
            scheduleTaskDao.disableTask(task.getId());
            //检查是否需要终止入库任务
            finishImportTask(impTask);
        }
    }
    /**
     * 扫描入库数据并逐个单元执行入库
     * @param impTask 入库任务
     */
    private void scanImport(ImpTask impTask,ImpSchemaDTO impSchemaDTO,IImportPlugin importPlugin,String userName) {
        // 注册扫描监听，用来生成入库数据
        RefObject<Integer> unitCount = new RefObject<>(0);
        RefObject<Integer> dataCount = new RefObject<>(0);
        // For each unit the plugin reports, the unit row is saved, then one row per data item,
        // then the unit is imported.
        importPlugin.addScanDataUnitListener(eventObject -> {
            ImportScanUnitEventArgs dataUnitArgs = (ImportScanUnitEventArgs) eventObject;
            IImportUnit dataUnit = dataUnitArgs.getImportUnit();

            //保存入库单元（任务任务，入库单元,入库单元数据）
            ImpTaskDataUnit taskDataUnit = new ImpTaskDataUnit();
            taskDataUnit.setTaskId(impTask.getId());
            taskDataUnit.setUnitName(dataUnit.getName());
            taskDataUnit.setStatus(TaskStatusEnum.Ready.getValue());
            // The unit's progress total is its number of data items; success and fail counts start
            // at zero.
            taskDataUnit.setProgTotal(Long.valueOf(dataUnitArgs.getImportDataList().size()));
            taskDataUnit.setProgSuccess(0L);
            taskDataUnit.setProgFail(0L);
            this.taskDataUnitDao.insert(taskDataUnit);
            dataUnit.setTaskId(impTask.getId());
            // The id read back from the saved unit row becomes the plugin unit's id, tying the
            // plugin's records to the table row; data items get the same unit id below.
            dataUnit.setId(taskDataUnit.getId());
            dataUnit.insert();

            for (IImportData data : dataUnitArgs.getImportDataList()) {
                ImpTaskData taskData = new ImpTaskData();
                taskData.setTaskId(impTask.getId());
                taskData.setTaskUnitId(taskDataUnit.getId());
                taskData.setDataName(data.getName());
                taskData.setStatus(TaskStatusEnum.Ready.getValue());
                taskData.setProgTotal(0L);
                taskData.setProgSuccess(0L);
                taskData.setProgFail(0L);
                this.taskDataDao.insert(taskData);
                data.setTaskId(impTask.getId());
                data.setId(taskData.getId());
                data.setUnitId(dataUnit.getId());
                data.insert();
                dataCount.set(dataCount.get() + 1);
            }
            unitCount.set(unitCount.get() + 1);
            impTaskService.disableCache();
            LoginUserInfo userInfo = new LoginUserInfo();
            userInfo.setUserName(userName);
            // Sets userName as the current user on this scheduler thread before the unit is
            // prepared and executed.
            ThreadLocalUtil.addCurrentUser(userInfo);
            // The plugin is initialized again before each unit, with the same parameters as in
            // executeTask.
            importPlugin.initialize(impTask.getSourceParams(), impSchemaDTO.getParamValues(),impTask.getSettingParams());
            ExecuteResult preResult = importPlugin.prepareImport();
            // On failed preparation the listener returns for this unit only: its rows stay Ready
            // and it is not executed.
            if(!preResult.getSuccess()) {
                String errorMessage = "入库失败：" + preResult.getErrorMessage();
                log.error(errorMessage);
                return;
            }
            //执行该入库单元
            this.taskUnitManager.excuteDataUnit(importPlugin, taskDataUnit);
        });
        importPlugin.scanData();

        // A run that found no data at all throws, which executeTask catches and logs.
        if(dataCount.get()==0)
            throw new RuntimeException("未扫描到数据");
        // The progress total counts units, not data items, and is set on the in-memory ImpTask.
        impTask.setProgTotal(unitCount.get().longValue());
    }
    /**
     * 入库任务完成时
     * @param impTask 入库任务
     */
    private  void finishImportTask(ImpTask impTask){
        // An empty unit list leaves success true, so the task is marked FinishedSuccessed.
        boolean success = true;
        List<ImpTaskDataUnit> dataUnitList = taskDataUnitDao.selectByTaskId(impTask.getId(),null,null);
        for(ImpTaskDataUnit dataUnit:dataUnitList){
            // A unit in any status but the two finished ones stops the method with no change;
            // units Success and Failed together make the task FinishedFailed.
            if(dataUnit.getStatus()!=TaskStatusEnum.FinishedSuccessed.getValue()
                    && dataUnit.getStatus()!=TaskStatusEnum.FinishedFailed.getValue()){
                //存在未执行完的单元，不更新任务状态
                return;
            }
            if(dataUnit.getStatus()==TaskStatusEnum.FinishedFailed.getValue()){
                success = false;
            }
        }
        //更新状态
        impTask.setStatus(success?TaskStatusEnum.FinishedSuccessed.getValue():TaskStatusEnum.FinishedFailed.getValue());
        // The message is set whether the outcome is success or failure.
        impTask.setFailMsg("入库中止");
        taskDao.updateStatus(impTask);
        impTaskService.disableCache();
    }
    /**
     * 取消定时任务
     * @param id 定时任务ID
     */
    public void cancelScheduleTask(String id) {

        // Unknown ids are ignored, so cancelling twice does nothing the second time.
        RunningScheduler runningScheduler = tasks.get(id);
        if (runningScheduler != null) {
            runningScheduler.canceled = true;
            // With false, a run already executing is not interrupted and completes normally.
            runningScheduler.future.cancel(false);
            tasks.remove(id);
        }
    }

    /**
     * 获得下一次执行时间
     * @param nowDate 当前时间
     * @param startDate 开始时间
     * @param period 间隔
     * @return 下次执行时间
     */
    private Date getNextDate(Date nowDate,Date startDate,long period){
        // Hutool's between returns the absolute number of seconds, whichever date comes first.
        long interval = DateUtil.between(nowDate,startDate, DateUnit.SECOND);
        //从现在开始，下一次执行的时间
        if(nowDate.compareTo(startDate)>0){
            // After the start, the gap to the next multiple of period is kept: start 08:00, period
            // 3600, now 09:20 gives 4800 elapsed, ceil(1.33) is 2, and 7200 - 4800 = 2400. Before
            // the start, the gap to the start itself is kept.
            interval = (int)Math.ceil((double) interval / period) * period - interval;
        }
        // Now exactly on the start or on a period boundary gives zero; the next run is then a full
        // period ahead rather than immediate.
        if(interval==0)
            interval = period;
        return DateUtil.offsetSecond(nowDate,(int)interval);
    }
    /**
     * 在应用程序关闭时关闭调度器
     */
    public void shutdownScheduler() {
        // shutdown accepts no new jobs, and by default a ScheduledThreadPoolExecutor drops pending
        // periodic runs after shutdown while a run in progress finishes; the tasks map is not
        // cleared.
        scheduler.shutdown();
    }
    // 内部类，用于管理周期任务
    static class RunningScheduler {
        public ScheduledFuture<?> future;
        public boolean canceled = false;
    }
}
