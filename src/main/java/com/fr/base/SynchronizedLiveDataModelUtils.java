package com.fr.base;

import com.fr.general.data.DataModel;
import com.fr.script.Calculator;

/**
 * Live data models that a calculation shares, so that a table is read once.
 */
public class SynchronizedLiveDataModelUtils {

    /**
     * The live model the calculator shares under the table name, or null when there is none.
     */
    public static DataModel getSELiveDataModel4Share(Calculator calculator, String tableName) {
        if (calculator == null) {
            return null;
        }
        synchronized (calculator) {
            return calculator.getLiveDataModel(tableName);
        }
    }
}
