/*
 * Edit record that ConfigAccessor creates for a namespace on its first local edit, holding its
 * configuration class and a conflict flag set by remote edits.
 */
package com.fr.config.dao.remote;

/**
 * for info of remote table
 */
public class ConfigDetail {
    // 表名
    private Class relatedTable;
    // 是否冲突
    private boolean conflict;

    public ConfigDetail(Class relatedTable) {
        this.relatedTable = relatedTable;
    }

    public Class getRelatedTable() {
        return relatedTable;
    }

    public boolean isConflict() {
        return conflict;
    }

    public void setConflict(boolean conflict) {
        this.conflict = conflict;
    }
}
