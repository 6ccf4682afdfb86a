/*
 * On module start, reads the analyzer configurations registered under AnalyzerKey.KEY and hands
 * them to FineAnalyzer.init as an array; if none are registered nothing is initialized, and stop
 * does nothing.
 */
package com.fr.startup.activators;

import com.fr.module.Activator;
import com.fr.record.analyzer.AnalyzerConfiguration;
import com.fr.record.analyzer.AnalyzerKey;
import com.fr.record.analyzer.FineAnalyzer;

import java.util.List;

public class FineAnalyzerActivator extends Activator {
    @Override
    public void start() {
        List<AnalyzerConfiguration> analyzerConfigurations = findMutable(AnalyzerKey.KEY);
        if (analyzerConfigurations != null) {
            FineAnalyzer.init(analyzerConfigurations.toArray(new AnalyzerConfiguration[]{}));
        }
    }

    @Override
    public void stop() {

    }
}
