package com.fr.config.dao;

import com.fr.transaction.CollectedResult;

import java.util.List;

/**
 * Stores the collected tables of a transaction; each result replaces the tables it names.
 */
public interface CommitHelper {

    boolean commit(List<CollectedResult> results);
}
