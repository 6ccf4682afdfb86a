/*
 * Configuration entry that stores a map from resource path keys to Boolean flags under the
 * identifier paths. The map is held by a MapConf holder backed by a ConcurrentHashMap, and the
 * single instance is obtained from ConfigContext when the class loads and returned by getInstance.
 * Put and remove methods either write the holder directly or first test containsKey and report
 * whether anything changed.
 */
package com.fr.io.base;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.factory.Holders;
import com.fr.config.holder.impl.MapConf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourcePathConfig extends DefaultConfiguration{

    private volatile static ResourcePathConfig instance =
            ConfigContext.getConfigInstance(ResourcePathConfig.class);

    @Identifier("paths")
    private MapConf<Map<String, Boolean>> paths =
            Holders.map(new ConcurrentHashMap<String, Boolean>(), String.class, Boolean.class);

    static ResourcePathConfig getInstance() {
        return instance;
    }

    /**
     * Returns false and keeps the old value when the key is already present, even if that value is
     * different.
     */
    public boolean putIfAbsent(String key, Boolean value) {
        if(paths.containsKey(key)){
            return false;
        }
        paths.put(key, value);
        return true;
    }

    public void put(String key, Boolean value){
        paths.put(key, value);
    }

    /**
     * Reports whether the key was present before it was removed.
     */
    public boolean removeIfExists(String key){
        if(paths.containsKey(key)){
            paths.remove(key);
            return true;
        }
        return false;
    }

    public void remove(String key){
        paths.remove(key);
    }

    public boolean getValue(String key){
        // Casts the stored value to Boolean and unboxes it, so the key is expected to be present.
        return (Boolean) paths.get(key);
    }

    public Map<String, Boolean> getPaths() {
        return paths.get();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        final ResourcePathConfig cfg = (ResourcePathConfig) super.clone();
        // Gives the clone its own paths holder from paths.clone() instead of the reference copied
        // by super.clone().
        cfg.paths = (MapConf<Map<String, Boolean>>) this.paths.clone();

        return cfg;
    }
}
