package com.fr.base;

import com.fr.general.data.DataModel;
import com.fr.script.Calculator;

/**
 * A source of table data, which builds its rows for a calculation.
 */
public interface TableData {

    DataModel createDataModel(Calculator calculator);
}
