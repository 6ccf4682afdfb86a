package com.fr.analysis.cloud;

/**
 * Chooses the analysis files to merge.
 */
public interface AnalysisFileFilter {
}
