package com.fr.config.dao;

import com.fr.config.entity.ClassHelper;

import java.util.List;

/**
 * Rows of kind ClassHelper. find and deletePrefix match ids starting with the given prefix.
 */
public interface ClassHelperDao {

    ClassHelper select(String id);

    List<ClassHelper> find(String prefix);

    boolean saveOrUpdate(ClassHelper entity);

    boolean delete(String id);

    boolean deletePrefix(String prefix);
}
