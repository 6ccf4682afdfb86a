/*
 * The states of one named service, kept in the store and lock that setStorage and setLock give it.
 * StateHubManager sets them when it creates a service and sets them again on refresh whenever the
 * cluster mode or the state-server type changes, so a caller should ask for the service rather
 * than hold its parts.
 */
package com.fr.store;

import com.fr.serialization.Serializer;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The states of one service: a table in the state server, with expiry, aliases and a simple lock.
 */
public interface StateHubService {

    <T> void put(String key, T value, Serializer<T> serializer) throws Exception;

    <T> T get(String key, Serializer<T> serializer) throws Exception;

    void put(String key, Object value) throws Exception;

    <T> void put(String key, T value, Serializer<T> serializer, int expire) throws Exception;

    void put(String key, Object value, int expire) throws Exception;

    /**
     * Removes one key; deleteAlias takes an alias instead.
     */
    void delete(String key) throws Exception;

    void deleteAlias(String alias) throws Exception;

    <T> T get(String key) throws Exception;

    <T, U> void put(String key, T value, Converter<U> converter) throws Exception;

    <T> void put(String key, T value, String[] alias) throws Exception;

    <T, U> void put(String key, T value, Converter<U> converter, long expire) throws Exception;

    List<Object> getAlias(String alias) throws Exception;

    /**
     * Together with deleteLock, this forms the service's simple lock and returns true only to the
     * caller that set the key.
     */
    boolean setIfNotExist(String key, Object value);

    boolean deleteLock(String key);

    Set<String> keysOfSameAlias(String alias) throws Exception;

    Set<String> aliasesOfKey(String key) throws Exception;

    void clearAll();

    Map<String, Object> getAllEntries();

    ServiceMonitor getMonitor();

    /**
     * Replaced as a whole on each refresh by StateHubManager.
     */
    void setStorage(Store storage);

    void setServiceName(String serviceName);

    void setLock(Lock lock);
}
