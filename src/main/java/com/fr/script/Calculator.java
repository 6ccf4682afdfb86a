package com.fr.script;

import com.fr.base.TableData;
import com.fr.general.data.DataModel;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.Node;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Evaluates the nodes of a formula. The caller puts in the table data, and the live data models
 * already built, that the formula's functions may look up by name.
 */
public class Calculator implements CalculatorProvider {

    private final Map<String, TableData> tableDataMap = new ConcurrentHashMap<String, TableData>();

    private final Map<String, DataModel> liveDataModelMap = new ConcurrentHashMap<String, DataModel>();

    public Object evalValue(Node node) throws UtilEvalError {
        return node.eval(this);
    }

    public void putTableData(String name, TableData tableData) {
        tableDataMap.put(name, tableData);
    }

    public TableData getTableData(String name) {
        return name == null ? null : tableDataMap.get(name);
    }

    public void putLiveDataModel(String name, DataModel dataModel) {
        liveDataModelMap.put(name, dataModel);
    }

    public DataModel getLiveDataModel(String name) {
        return name == null ? null : liveDataModelMap.get(name);
    }
}
