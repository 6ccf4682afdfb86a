package com.fr.analysis.cloud;

import java.util.Collection;

/**
 * Runs the registered collect and export tasks of the cloud analysis and uploads their results.
 * Whoever provides it registers it with CloudAnalysisManager.
 */
public interface AnalysisRecordExecutor {

    boolean checkRecordTaskExist(String name);

    void addRecordTask(AnalysisCollectTask task);

    boolean checkExportTaskExist(String name);

    void addExportTask(AnalysisExportTask task);

    void removeTask(String name);

    Collection<AnalysisCollectTask> getCollectTask();

    Collection<AnalysisExportTask> getExportTask();

    void manual();

    void exportSpecificMonth(int year, int month);

    void uploadSpecificMonth(int year, int month);

    void clean();
}
