package com.fr.data.impl.storeproc;

import java.util.Map;

/**
 * One named result set of a stored procedure call, with the other result sets of the same call
 * keyed by their full data set names.
 */
public class ProcedureDataModel {

    private final String name;

    private Map<String, ProcedureDataModel> dataModelComponentMap;

    public ProcedureDataModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Deprecated
    public ProcedureDataModel setDataModelComponentMap(Map<String, ProcedureDataModel> dataModelComponentMap) {
        this.dataModelComponentMap = dataModelComponentMap;
        return this;
    }
}
