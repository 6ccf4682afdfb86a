package com.fr.analysis.cloud;

/**
 * A task that exports analysis records to storage; its name is unique among export tasks.
 */
public interface AnalysisExportTask {

    String getName();
}
