package com.fr.config;

import com.fr.cluster.rpc.proxy.filter.BroadCast;
import com.fr.config.holder.CheckedKey;
import com.fr.config.holder.ConfigCallBack;
import com.fr.config.holder.ConfigChangeListener;
import com.fr.config.holder.ResidentCacheEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 配置管理器，可被刷新和注册监听
 *
 */
public interface ValidateConfigProvider {

    /**
     * 注册改变配置修改的监听器
     *
     * @param listener 监听器
     */
    void registerListener(ConfigChangeListener listener);

    /**
     * 注册刷新成功后置处理器
     */
    void registerCallBack(ConfigCallBack callBack);

    /**
     * 刷新配置
     *
     * @param keys   刷新类
     * @param events 刷新内容
     */
    @BroadCast
    void validateConfig(Set<Class<? extends Configuration>> keys, List<ResidentCacheEvent> events);

    /**
     * 刷新配置
     *
     * @param key 刷新类
     */
    void validateConfig(Class<? extends Configuration> key);

    /**
     * 释放变化完成
     *
     * @param config  刷新类
     * @param changes 刷新内容
     */
    void fireCallBack(Class<? extends Configuration> config, Map<CheckedKey, Object> changes);
}
