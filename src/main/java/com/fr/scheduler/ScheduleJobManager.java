/*
 * Wraps one Quartz Scheduler behind a singleton so jobs can be added, removed, paused, resumed and
 * inspected by name and group. Until init receives a scheduler, add requests are parked in a
 * queue. init installs the listeners and then replays that queue through addJobWithoutException.
 * Every add ends in configJob, which builds the JobDetail from a FineScheduleJobShell and
 * schedules it with one trigger or a list of triggers. The other operations use the scheduler
 * field directly and catch Exception, so before init or after destroy they log the failure and
 * return their fallback value.
 */
package com.fr.scheduler;

import com.fr.general.ComparatorUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.scheduler.job.FineScheduleJob;
import com.fr.scheduler.job.FineScheduleJobShell;
import com.fr.scheduler.listener.FineJobListener;
import com.fr.scheduler.listener.FineSchedulerListener;
import com.fr.scheduler.listener.ScheduleJobListenerFilter;
import com.fr.stable.ArrayUtils;
import com.fr.stable.collections.combination.Pair;
import com.fr.third.v2.org.quartz.JobBuilder;
import com.fr.third.v2.org.quartz.JobDataMap;
import com.fr.third.v2.org.quartz.JobDetail;
import com.fr.third.v2.org.quartz.JobExecutionContext;
import com.fr.third.v2.org.quartz.JobKey;
import com.fr.third.v2.org.quartz.JobListener;
import com.fr.third.v2.org.quartz.Scheduler;
import com.fr.third.v2.org.quartz.SchedulerException;
import com.fr.third.v2.org.quartz.Trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 定时任务管理类
 *
 */
public class ScheduleJobManager {

    /**
     * Eagerly created single instance; the private constructor leaves getInstance as the only way
     * to reach it.
     */
    private static final ScheduleJobManager SCHEDULE_JOB_MANAGER = new ScheduleJobManager();

    /**
     * Volatile so a thread adding a job sees the scheduler set by init on another thread. Null
     * means not initialised or destroyed, and in that state waitForExecute queues jobs instead of
     * scheduling them.
     */
    private volatile Scheduler scheduler = null;

    /**
     * Listener and filter pairs added through registerJobListener. In this class they are only
     * stored and handed out as a read-only view.
     */
    private List<Pair<JobListener, ScheduleJobListenerFilter>> jobListeners = new ArrayList<Pair<JobListener, ScheduleJobListenerFilter>>();

    /**
     * Holds jobs added before init, as many as are added.
     */
    private BlockingQueue<FineScheduleJobShell> blockingQueue = new LinkedBlockingQueue<FineScheduleJobShell>();

    private ScheduleJobManager() {

    }

    @SuppressWarnings("UnusedDeclaration")
    public void init(Scheduler scheduler) {
        // The field is assigned before the listener calls. A failure while adding listeners is
        // therefore logged without stopping the queue replay below.
        try {
            this.scheduler = scheduler;
            this.scheduler.getListenerManager().addSchedulerListener(new FineSchedulerListener());
            this.scheduler.getListenerManager().addJobListener(new FineJobListener());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        // Runs after the field is set, so waitForExecute returns false for the replayed shells and
        // they reach configJob.
        executeQueueTask();
    }

    /**
     * 执行在初始化之前放入列表的任务
     */
    private void executeQueueTask() {
        // The size is read once. If the scheduler is still null, each polled shell is queued
        // again, and the fixed count stops the loop. For example, with 3 queued shells the loop
        // runs 3 times rather than forever.
        for (int index = 0, len = blockingQueue.size(); index < len; index++) {
            addJobWithoutException(blockingQueue.poll());
        }
    }

    /**
     * 在初始化之前，scheduler注册为null，此时添加任务则放入队列
     */
    private boolean waitForExecute(FineScheduleJobShell fineScheduleJobShell) {
        // Queuing reports true so both add methods return at once, without scheduling and without
        // an error.
        if (scheduler == null) {
            blockingQueue.add(fineScheduleJobShell);
            return true;
        }
        return false;
    }

    /**
     * Only drops the reference and does not shut the scheduler down. Later adds queue again and
     * are replayed by the next init.
     */
    public void destroy() {
        scheduler = null;
    }

    public static ScheduleJobManager getInstance() {

        return SCHEDULE_JOB_MANAGER;
    }

    /**
     * 添加定时任务
     *
     * @param fineScheduleJobShell 任务信息
     */
    public void addJob(FineScheduleJobShell fineScheduleJobShell) throws SchedulerException {
        // A queued shell returns normally, so the caller cannot tell that the job is not yet in
        // Quartz.
        if (waitForExecute(fineScheduleJobShell)) {
            return;
        }
        try {
            configJob(fineScheduleJobShell);
        } catch (SchedulerException e) {
            // The error is logged here and also rethrown, so the caller still sees the failure.
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            //将异常丢出去
            throw e;
        }
    }

    /**
     * 添加定时任务
     *
     * @param fineScheduleJobShell 任务信息
     */
    public void addJobWithoutException(FineScheduleJobShell fineScheduleJobShell) {
        // Same path as addJob, but every exception is logged and swallowed. The queue replay and
        // two of the overloads rely on this.
        if (waitForExecute(fineScheduleJobShell)) {
            return;
        }
        try {
            configJob(fineScheduleJobShell);

        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);

        }
    }

    private void configJob(FineScheduleJobShell fineScheduleJobShell) throws SchedulerException {
        // With cleanExist set, an existing job of the same name and group is removed first;
        // otherwise Quartz rejects a job key that is already stored. checkJobIsExist returns false
        // on error, which skips the removal.
        if (fineScheduleJobShell.isCleanExist()) {
            if (checkJobIsExist(fineScheduleJobShell.getName(), fineScheduleJobShell.getGroup())) {
                // 先移除存在且同名的job
                removeJob(fineScheduleJobShell.getName(), fineScheduleJobShell.getGroup());
            }
        }
        // 创建jobDetail对象
        JobDetail jobDetail = JobBuilder.newJob(fineScheduleJobShell.getClazz()).withDescription(fineScheduleJobShell.getJobDescription()).withIdentity(fineScheduleJobShell.getName(), fineScheduleJobShell.getGroup()).build();
        // A JobDataMap takes precedence; jobInformation is copied only when there is none. If both
        // are null, the job data stays empty.
        if (fineScheduleJobShell.getJobDataMap() != null) {
            jobDetail.getJobDataMap().putAll(fineScheduleJobShell.getJobDataMap());
        } else if (fineScheduleJobShell.getJobInformation() != null) {
            jobDetail.getJobDataMap().putAll(fineScheduleJobShell.getJobInformation());
        }
        // A single trigger wins over the list. If both are null, nothing is scheduled and no error
        // is raised.
        if (fineScheduleJobShell.getTrigger() != null) {
            scheduler.scheduleJob(jobDetail, fineScheduleJobShell.getTrigger());
        } else {
            List<Trigger> triggerList = fineScheduleJobShell.getTriggers();
            if (triggerList != null) {
                // 拆开注册进去
                for (int i = 0; i < triggerList.size(); i++) {
                    Trigger trigger = triggerList.get(i);
                    // Only the first trigger stores the JobDetail together with itself. The rest
                    // are scheduled on their own and must point at the stored job's key. For
                    // example, 3 triggers give scheduleJob(detail, t0), then scheduleJob(t1) and
                    // scheduleJob(t2). An empty list schedules nothing.
                    if (i == 0) {
                        // 第一个注册要jobDetail
                        scheduler.scheduleJob(jobDetail, trigger);
                    } else {
                        // 其余的只要Trigger
                        scheduler.scheduleJob(trigger);
                    }
                }
            }
        }
    }

    /**
     * 添加定时任务(多个触发器)
     *
     * @param jobName        任务名
     * @param jobGroup       任务所在组
     * @param description    任务白描述
     * @param jobClass       任务执行class
     * @param triggers       任务触发器
     * @param jobInformation 数据需携带的附加信息
     */
    public void addJob(String jobName, String jobGroup, String description, Class<? extends FineScheduleJob> jobClass,
                       List<Trigger> triggers, Map<String, Object> jobInformation) {
        // Multi-trigger overload; failures are logged, never thrown.
        addJobWithoutException(FineScheduleJobShell.newBuilder().name(jobName).group(jobGroup).jobDescription(description).clazz(jobClass).triggers(triggers).jobInformation(jobInformation).build());
    }

    /**
     * 添加定时任务
     *
     * @param jobName        任务名
     * @param jobGroup       任务所在组
     * @param description    任务白描述
     * @param jobClass       任务执行class
     * @param trigger        任务触发器
     * @param jobInformation 数据需携带的附加信息
     */
    public void addJob(String jobName, String jobGroup, String description, Class<? extends FineScheduleJob> jobClass,
                       Trigger trigger, Map<String, Object> jobInformation) throws Exception {
        // Single-trigger overload with a plain map; goes through addJob, so a SchedulerException
        // reaches the caller.
        addJob(FineScheduleJobShell.newBuilder().name(jobName).group(jobGroup).jobDescription(description).clazz(jobClass).trigger(trigger).jobInformation(jobInformation).build());
    }

    /**
     * 添加定时任务(带数据的)
     *
     * @param jobName     任务名
     * @param jobGroup    任务所在组
     * @param description 任务白描述
     * @param jobClass    任务执行class
     * @param trigger     任务触发器
     * @param jobDataMap  任务信息
     */
    public void addJob(String jobName, String jobGroup, String description, Class<? extends FineScheduleJob> jobClass,
                       Trigger trigger, JobDataMap jobDataMap) {
        // Single-trigger overload with a JobDataMap; failures are logged, never thrown.
        addJobWithoutException(FineScheduleJobShell.newBuilder().name(jobName).group(jobGroup).jobDescription(description).clazz(jobClass).trigger(trigger).jobDataMap(jobDataMap).build());
    }

    /**
     * 移除定时任务
     *
     * @param jobName  任务名
     * @param jobGroup 任务组
     */
    public void removeJob(String jobName, String jobGroup) {
        try {
            JobKey jobKey = JobKey.jobKey(jobName, jobGroup);
            @SuppressWarnings("unchecked")
            List<Trigger> triggerList = (List<Trigger>) scheduler.getTriggersOfJob(jobKey);
            scheduler.deleteJob(jobKey);
            if (triggerList == null || triggerList.isEmpty()) {
                return;
            }
            for (Trigger trigger : triggerList) {
                scheduler.pauseTrigger(trigger.getKey());
                scheduler.unscheduleJob(trigger.getKey());
            }
        } catch (Exception e) {
            // Any failure, including a null scheduler, is logged and not rethrown.
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * 暂停定时任务
     *
     * @param jobName  任务名
     * @param jobGroup 任务组
     */
    public void pauseJob(String jobName, String jobGroup) {
        try {
            JobKey jobKey = JobKey.jobKey(jobName, jobGroup);
            // Quartz pauses every trigger of the job; resumeJob below undoes it the same way.
            scheduler.pauseJob(jobKey);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * 重新启动定时任务
     *
     * @param jobName  任务名
     * @param jobGroup 任务组
     */
    public void resumeJob(String jobName, String jobGroup) {
        try {
            JobKey jobKey = JobKey.jobKey(jobName, jobGroup);
            scheduler.resumeJob(jobKey);
        } catch (Exception e) {

            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * 获取quartz中正在执行的任务名
     *
     * @return 正在执行的任务
     */
    public String[] getCurrentlyExecutingJobNames() {
        try {
            List<String> jobList = new ArrayList<String>();
            // Only job names are collected, not groups. A job running on two threads appears
            // twice. With no running jobs or on error, the empty array is returned.
            List<JobExecutionContext> executingJobList = scheduler.getCurrentlyExecutingJobs();
            if (executingJobList != null && executingJobList.size() > 0) {
                for (JobExecutionContext context : executingJobList) {
                    jobList.add(context.getJobDetail().getKey().getName());
                }
                return jobList.toArray(new String[0]);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        return ArrayUtils.EMPTY_STRING_ARRAY;
    }

    /**
     * 检查指定的job是否正在执行
     *
     * @param jobName 任务名
     * @return 是否正在执行
     */
    public boolean checkJobIsExecuting(String jobName) {
        try {
            List<JobExecutionContext> executingJobList = scheduler.getCurrentlyExecutingJobs();
            if (executingJobList == null || executingJobList.size() <= 0) {
                return false;
            }
            for (JobExecutionContext context : executingJobList) {
                String executingName = context.getJobDetail().getKey().getName();
                // Matches the exact name or one of four suffixed variants. For example, jobName
                // "report" matches "report" and "report_restart_1", but not "reportA".
                if (ComparatorUtils.equals(executingName, jobName) ||
                        executingName.startsWith(jobName + "_onceTrigger_") ||
                        executingName.startsWith(jobName + "_restart_") ||
                        executingName.startsWith(jobName + "_ExecuteJob_") ||
                        executingName.startsWith(jobName + "_ResultJob_")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            // An error is reported as not executing.
            return false;
        }
    }

    /**
     * 获取triggers中的最近执行时间
     *
     * @param triggerList 任务触发器列表
     * @return 最近执行时间
     */
    public Date getTriggersNextFireTime(List<Trigger> triggerList) {
        try {
            if (triggerList == null || triggerList.isEmpty()) {
                return null;
            }
            Date nextFireTime = null;
            for (Trigger trigger : triggerList) {
                // Keeps the earliest next fire time. For example, triggers due at 300, 200 and 500
                // ms give 200. Any exception yields null.
                if (nextFireTime == null || trigger.getNextFireTime().getTime() < nextFireTime.getTime()) {
                    nextFireTime = trigger.getNextFireTime();
                }
            }
            return nextFireTime;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 获取任务中最近执行时间的触发器
     *
     * @param jobName  任务名
     * @param jobGroup 任务组
     * @return 最近执行时间
     */
    public Date getJobNextFireTime(String jobName, String jobGroup) {
        JobKey jobKey = JobKey.jobKey(jobName, jobGroup);
        try {
            // 获取该job的所有trigger
            return getTriggersNextFireTime((List<Trigger>) scheduler.getTriggersOfJob(jobKey));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 判断指定任务是否已经添加过
     *
     * @param jobName  任务名
     * @param jobGroup 任务组
     * @return 是否已添加
     */
    public boolean checkJobIsExist(String jobName, String jobGroup) {
        JobKey jobKey = JobKey.jobKey(jobName, jobGroup);
        try {
            return scheduler.checkExists(jobKey);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            // An error, such as no scheduler, reads as not existing.
            return false;
        }
    }

    /**
     * 注册任务监听器
     */
    public void registerJobListener(JobListener jobListener, ScheduleJobListenerFilter filter) {
        // 不允许null参入jobListener
        if (jobListener == null || filter == null) {
            // A null listener or filter is ignored without notice.
            return;
        }
        this.jobListeners.add(new Pair<JobListener, ScheduleJobListenerFilter>(jobListener, filter));
    }

    /**
     * 获取所有监听器
     */
    public List<Pair<JobListener, ScheduleJobListenerFilter>> getJobListeners() {
        // A read-only view over the live list, so it also shows later registrations.
        return Collections.unmodifiableList(jobListeners);
    }

}
