package com.fr.config;

import com.fr.config.holder.ValidateConfigManger;
import com.fr.config.utils.Configs;
import com.fr.invoke.Reflect;
import com.fr.plugin.context.adaptor.RecoverableTaskAdaptor;
import com.fr.plugin.manage.PluginManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 配置注册信息
 */
public class ConfigContext {

    private static ConcurrentMap<String, Class> registerTable = new ConcurrentHashMap<String, Class>();

    private static ConcurrentMap<Class, Configuration> registerConfigObject = new ConcurrentHashMap<Class, Configuration>();

    /**
     * Instances whose initialize is still running; only the thread holding the type's lock finds
     * them.
     */
    private static ConcurrentMap<Class, Configuration> initializingConfigObject = new ConcurrentHashMap<Class, Configuration>();

    /**
     * One namespace maps to exactly one class. Registering the same class again is a no-op, and a
     * different class throws AssertionError. The method is synchronized so the check and the put
     * cannot interleave.
     */
    private static synchronized void registerTable(String nameSpace, Class<? extends Configuration> clazz) {

        Class oringinClass = registerTable.get(nameSpace);
        if (oringinClass == null) {
            registerTable.put(nameSpace, clazz);
        } else if (oringinClass != clazz) {
            throw new AssertionError(oringinClass.getName() + " has the same tableName with " + clazz.getName());
        }
    }

    /**
     * 通过class得到实例
     *
     * @param <T>        配置
     * @param configType 配置的class
     * @return 配置
     */
    public static <T extends Configuration> T getConfigInstance(final Class<T> configType) {

        // Double-checked creation: a lock on the class object, then a second lookup, so each type
        // is built at most once while it stays registered. Only initialized instances are handed
        // to other threads.
        Configuration config = registerConfigObject.get(configType);
        if (config == null) {
            synchronized (configType) {
                config = registerConfigObject.get(configType);
                if (config == null) {
                    config = initializingConfigObject.get(configType);
                }
                if (config == null) {
                    config = Reflect.on(configType).create().get();
                    // 检测字段
                    Configs.checkField(configType, config, config.getNameSpace());

                    // Kept aside before initialize(), so a call back into getConfigInstance for
                    // this type during initialize returns this instance instead of building
                    // another one. The lock is reentrant, so that call does not block. A failed
                    // initialize leaves nothing registered, and the next call builds it again.
                    initializingConfigObject.put(configType, config);
                    try {
                        registerTable(config.getNameSpace(), configType);
                        config.initialize();
                        registerConfigObject.put(configType, config);
                    } catch (RuntimeException | Error e) {
                        registerTable.remove(config.getNameSpace(), configType);
                        throw e;
                    } finally {
                        initializingConfigObject.remove(configType);
                    }

                    // Plugin-loaded types are removed again when the plugin is undone, so neither
                    // map keeps an instance of that plugin's class.
                    if (PluginManager.isLoadByPlugin(configType)) {
                        //放入插件注销时关闭的钩子中
                        PluginManager.getContext(configType.getClassLoader())
                                .executeRecoverable(new RecoverableTaskAdaptor() {
                                    @Override
                                    public void undo() {
                                        removeConfig(configType);
                                    }
                                });
                    }
                }
            }
        }

        return (T) config;
    }

    /**
     * 获取当前所在虚拟机上 已经加载的Visualization的配置
     *
     * @return
     *          配置
     */
    public static Configuration[] getLoadedVisualizationConfiguration() {
        // Works on a snapshot of the concurrent map and returns only types annotated with
        // Visualization; with none, the array is empty.
        List<Configuration> list = new ArrayList<Configuration>();
        for (Map.Entry<Class, Configuration> configurationEntry : registerConfigObject.entrySet()) {
            if (configurationEntry.getKey().getAnnotation(Visualization.class) != null) {
                list.add(configurationEntry.getValue());
            }
        }
        return list.toArray(new Configuration[0]);
    }


    public static Class getConfigClass(String tableName) {
        return registerTable.get(tableName);
    }

    /**
     * 表名
     *
     * @return 所有的表名
     */
    public static Iterator<String> getConfigNames() {
        // A live iterator over the concurrent key set; entries added or removed during the
        // iteration may or may not appear.
        return registerTable.keySet().iterator();
    }

    //插件停止的时候，调用的remove, 需要同步一下
    synchronized public static void removeConfig(Class configType) {
        // The namespace entry is dropped only if an instance was registered for this class.
        Configuration configuration = registerConfigObject.remove(configType);
        if (configuration != null) {
            registerTable.remove(configuration.getNameSpace());
        }
    }

    /**
     * 重置所有配置
     */
    synchronized public static void resetAllConfig() {
        // Revalidates every registered configuration by its runtime class.
        for (Map.Entry<Class, Configuration> entry : registerConfigObject.entrySet()) {
            Configuration conf = entry.getValue();
            ValidateConfigManger.getInstance().validateConfig(conf.getClass());
        }
    }
}
