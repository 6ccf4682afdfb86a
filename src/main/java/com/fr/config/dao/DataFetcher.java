package com.fr.config.dao;

import com.fr.config.entity.Base;

import java.util.List;

/**
 * Reads all rows of one kind in one table (namespace).
 */
public interface DataFetcher {

    <T> List<T> getConfig(Class<? extends Base> type, String namespace);
}
