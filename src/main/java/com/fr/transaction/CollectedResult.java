package com.fr.transaction;

import com.fr.config.entity.Base;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * All rows of one kind in the tables a transaction edited, and the configuration classes of
 * those tables.
 */
public class CollectedResult<T> implements Serializable {

    private final Class<? extends Base> type;
    private final List<T> rows;
    private final Set<Class<? extends Base>> configClasses;

    public CollectedResult(Class<? extends Base> type, List<T> rows, Set<Class<? extends Base>> configClasses) {
        this.type = type;
        this.rows = rows;
        this.configClasses = configClasses;
    }

    public Class<? extends Base> getType() {
        return type;
    }

    public List<T> getRows() {
        return rows;
    }

    /**
     * Typed as the row type by the caller, but these are configuration classes.
     */
    public Set<Class<? extends Base>> getConfigClasses() {
        return configClasses;
    }
}
