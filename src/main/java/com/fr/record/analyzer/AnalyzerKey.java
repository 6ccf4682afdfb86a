package com.fr.record.analyzer;

import com.fr.module.BaseStableKey;
import com.fr.module.StableKey;

/**
 * Modules contribute their analyzer configurations under this key; FineAnalyzerActivator installs them.
 */
public interface AnalyzerKey {

    StableKey<AnalyzerConfiguration> KEY = new BaseStableKey<AnalyzerConfiguration>();
}
