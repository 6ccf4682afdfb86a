package com.fr.data.api;

import com.fr.base.TableData;
import com.fr.script.Calculator;

/**
 * Finds table data by name.
 */
public class TableDataAssist {

    /**
     * The table data the calculator's caller put in under the name, or null.
     */
    public static TableData getTableData(Calculator calculator, String name) {
        return calculator == null ? null : calculator.getTableData(name);
    }
}
