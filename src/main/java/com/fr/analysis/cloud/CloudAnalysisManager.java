/*
 * Holds one process-wide analysis executor and one solid-file storage in static fields, and
 * forwards each call to whichever is registered. The registration methods set or clear those
 * fields. The other methods check the field they need first; when it is null they log a warning
 * and return nothing, null or an empty list instead of failing. An executor must therefore be
 * registered before tasks are added, exports or uploads are run, or tasks are listed. Task
 * registration rejects null tasks and names the executor already reports as existing, so each task
 * name is used once.
 */
package com.fr.analysis.cloud;

import com.fr.analysis.cloud.solid.FineFileStorage;
import com.fr.json.JSONArray;
import com.fr.log.FineLoggerFactory;
import com.fr.third.jodd.datetime.JDateTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class CloudAnalysisManager {

    /**
     * Shared by all task, export and upload calls; while it is null those calls only log a
     * warning.
     */
    private static AnalysisRecordExecutor executor = null;

    private static FineFileStorage fineFileStorage;

    public static void registerExecutor(AnalysisRecordExecutor executor) {
        CloudAnalysisManager.executor = executor;
    }

    /**
     * Unlike reset, this drops the executor without calling clean on it.
     */
    public static void unregisterExecutor() {
        executor = null;
    }

    /**
     * 增加采集任务
     * @param task  任务
     */
    public static void registerRecordService(AnalysisCollectTask task) {
        // The executor check runs before the null-task check, so a null task with no executor only
        // logs a warning and does not throw.
        if (executor == null) {
            FineLoggerFactory.getLogger().warn("The ExportExecutor should be register first.");
            return;
        }
        if (task == null) {
            throw new IllegalArgumentException("The AnalysisCollectTask should be register first.");
        }
        // Uses the record-task existence check, while registerExportService uses the export-task
        // check; a repeated name throws instead of replacing the existing task.
        if (executor.checkRecordTaskExist(task.getName())) {
            throw new IllegalArgumentException("The Job " + task.getName() + " is exist, please rename you job.");
        }
        executor.addRecordTask(task);
    }

    /**
     * 增加落库任务
     * @param task 任务
     */
    public static void registerExportService(AnalysisExportTask task) {
        if (executor == null) {
            FineLoggerFactory.getLogger().warn("The ExportExecutor should be register first.");
            return;
        }
        if (task == null) {
            throw new IllegalArgumentException("The AnalysisExportTask should be register first.");
        }
        if (executor.checkExportTaskExist(task.getName())) {
            throw new IllegalArgumentException("The Job " + task.getName() + " is exist, please rename you job.");
        }
        executor.addExportTask(task);
    }

    /**
     * 去除对应job
     */
    public static void unregisterService(String taskName) {
        if (executor == null) {
            FineLoggerFactory.getLogger().warn("The ExportExecutor should be register first.");
            return;
        }
        executor.removeTask(taskName);
    }


    public static void registerSolidFileStorage(FineFileStorage fineFileStorage) {
        CloudAnalysisManager.fineFileStorage = fineFileStorage;
    }

    public static void unRegisterSolidFileStorage() {
        CloudAnalysisManager.fineFileStorage = null;
    }


    /**
     * 手动生成落地文件
     */
    public static void manualGenerateSolidFile(JDateTime jDateTime) throws Exception {
        if (null == fineFileStorage) {
            FineLoggerFactory.getLogger().warn("The FineFileStorage should be register first.");
            return;
        }

        fineFileStorage.saveByManual(jDateTime);
    }

    /**
     * 获取落地文件内容
     */
    public static JSONArray getSolidFileContent(String date) {
        // Returns null, not an empty array, when no storage is registered, so callers must check
        // for null.
        if (null == fineFileStorage) {
            FineLoggerFactory.getLogger().warn("The FineFileStorage should be register first.");
            return null;
        }

        return fineFileStorage.getSolidContent(date);
    }

    /**
     * 获取所有已注册的作业
     */
    public static Collection<AnalysisCollectTask> getCollectTask() {
        // A fresh empty list lets callers iterate without a null check when no executor is
        // registered.
        if (executor == null) {
            FineLoggerFactory.getLogger().warn("The ExportExecutor should be register first.");
            return new ArrayList<AnalysisCollectTask>();
        }
        return executor.getCollectTask();
    }

    /**
     * 获取所有已注册的导出作业
     */
    public static Collection<AnalysisExportTask> getExporterTask() {
        if (executor == null) {
            FineLoggerFactory.getLogger().warn("The ExportExecutor should be register first.");
            return new ArrayList<AnalysisExportTask>();
        }
        return executor.getExportTask();
    }

    /**
     * 手动执行一次
     */
    public static void manual() {
        if (executor == null) {
            FineLoggerFactory.getLogger().warn("The ExportExecutor should be register first.");
            return;
        }
        executor.manual();
    }

    /**
     * 导出指定月份的信息
     * @param year  年
     * @param month 月
     */
    public static void exportSpecificMonth(int year, int month){
        if (executor == null) {
            FineLoggerFactory.getLogger().warn("The ExportExecutor should be register first.");
            return;
        }
        executor.exportSpecificMonth(year, month);

    }

    /**
     * 上传指定月份的信息
     * @param year  年
     * @param month 月
     */
    public static void uploadSpecificMonth(int year, int month){
        if (executor == null) {
            FineLoggerFactory.getLogger().warn("The ExportExecutor should be register first.");
            return;
        }
        executor.uploadSpecificMonth(year, month);
    }

    /**
     * 清除,相当于unregisterExecutor
     */
    public static void reset() {
        // clean runs once on the current executor before the field is cleared; a second reset
        // finds null and does nothing.
        if(executor != null) {
            executor.clean();
            executor = null;
        }
    }

    /**
     * 将各个文件汇总
     * @param formatList 文件过滤器
     * @return 汇总结果, executor不支持汇总时为空字符串
     */
    public static String mergeFile(AnalysisFileFilter formatList) throws IOException{
        // A null executor and one that does not implement AnalysisFileMerge both fail this
        // instanceof test, so both yield the empty string.
        if(executor instanceof AnalysisFileMerge){
            return ((AnalysisFileMerge) executor).merge(formatList);
        }else{
            return "";
        }
    }
}
