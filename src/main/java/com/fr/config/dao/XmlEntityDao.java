package com.fr.config.dao;

import com.fr.config.entity.XmlEntity;

import java.util.List;

/**
 * Rows of kind XmlEntity. find and deletePrefix match ids starting with the given prefix.
 */
public interface XmlEntityDao {

    XmlEntity select(String id);

    List<XmlEntity> find(String prefix);

    boolean saveOrUpdate(XmlEntity entity);

    boolean delete(String id);

    boolean deletePrefix(String prefix);
}
