package com.fr.analysis.cloud;

import java.io.IOException;

/**
 * An executor that can merge the analysis files the filter chooses.
 */
public interface AnalysisFileMerge {

    String merge(AnalysisFileFilter filter) throws IOException;
}
