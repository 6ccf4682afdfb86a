/*
 * Storage behind the state-hub services, where every call names a table. A value is saved under a
 * key, optionally with a serializer, an expiry, or a Converter whose createAlias gives the aliases
 * that group keys.
 */
package com.fr.store;

import com.fr.serialization.Serializer;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tables of key to value, with optional sliding expiry and aliases that group keys.
 */
public interface Store {

    void save(String tableName, String key, Object value) throws Exception;

    void save(String tableName, String key, Object value, Serializer serializer) throws Exception;

    void save(String tableName, String key, Object value, long expire) throws Exception;

    void save(String tableName, String key, Object value, Serializer serializer, long expire) throws Exception;

    /**
     * The converter's createAlias gives the aliases this key is filed under, which the alias
     * methods below look up.
     */
    void save(String tableName, String key, Object value, Converter converter) throws Exception;

    void save(String tableName, String key, Object value, Converter converter, long expire) throws Exception;

    Object get(String tableName, String key) throws Exception;

    Object get(String tableName, String key, Serializer serializer) throws Exception;

    /**
     * Unlike save and get, delete and deleteAlias declare no checked exception.
     */
    void delete(String tableName, String key);

    /**
     * Deletes every key that carries the alias.
     */
    void deleteAlias(String tableName, String alias);

    List<Object> getAlias(String tableName, String alias) throws Exception;

    Set<String> groupOfSameAlias(String tableName, String alias) throws Exception;

    /**
     * Goes from a key to its aliases, where groupOfSameAlias goes from an alias to its keys.
     */
    Set<String> aliasesOfKey(String tableName, String key) throws Exception;

    void clear(String tableName);

    Map<String, Object> getAllTableEntries(String tableName);

    void restart();
}
