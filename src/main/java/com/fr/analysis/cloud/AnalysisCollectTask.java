package com.fr.analysis.cloud;

/**
 * A task that collects analysis records; its name is unique among collect tasks.
 */
public interface AnalysisCollectTask {

    String getName();
}
