package com.fr.config.dao;

import com.fr.config.entity.Entity;

import java.util.List;

/**
 * Rows of kind Entity. find and deletePrefix match ids starting with the given prefix.
 */
public interface EntityDao {

    Entity select(String id);

    List<Entity> find(String prefix);

    boolean saveOrUpdate(Entity entity);

    boolean delete(String id);

    boolean deletePrefix(String prefix);
}
