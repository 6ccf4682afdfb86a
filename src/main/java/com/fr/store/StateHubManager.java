package com.fr.store;

import com.fr.cluster.ClusterBridge;
import com.fr.store.impl.StandardStateHubService;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one state-hub service per name. Its store and lock come from the selector of the
 * current mode and state-server type; when either changes, every service gets new ones.
 */
public class StateHubManager {

    private static final Map<String, StandardStateHubService> SERVICES = new HashMap<String, StandardStateHubService>();
    private static final Map<String, Object> PARTS = new HashMap<String, Object>();

    /**
     * The mode and type the services are wired for, e.g. "cluster:REDIS"; null before the first.
     */
    private static String wired;

    private StateHubManager() {
    }

    public static synchronized StateHubService applyForService(String name) {
        if (!current().equals(wired)) {
            refresh();
        }
        StandardStateHubService service = SERVICES.get(name);
        if (service == null) {
            service = new StandardStateHubService();
            service.setServiceName(name);
            wire(name, service);
            SERVICES.put(name, service);
        }
        return service;
    }

    /**
     * Gives every service a store and a lock of the current mode and type; the old ones are
     * cleaned by the service.
     */
    public static synchronized void refresh() {
        for (Map.Entry<String, StandardStateHubService> entry : SERVICES.entrySet()) {
            wire(entry.getKey(), entry.getValue());
        }
        wired = current();
    }

    /**
     * Cleans the stores and locks of all services and forgets them.
     */
    public static synchronized void clean() {
        for (Object part : PARTS.values()) {
            if (part instanceof CleanCapable) {
                ((CleanCapable) part).clean();
            }
        }
        PARTS.clear();
        SERVICES.clear();
        wired = null;
    }

    private static void wire(String name, StandardStateHubService service) {
        String type = StateServerConfig.getInstance().getType();
        ComponentSelector selector = SelectorFactory.getSelector();
        Store store = selector.selectStore(type);
        Lock lock = selector.selectLock(type);
        service.setStorage(store);
        service.setLock(lock);
        PARTS.put(name + "#store", store);
        PARTS.put(name + "#lock", lock);
    }

    private static String current() {
        return ClusterBridge.isClusterMode() ? "cluster:" + StateServerConfig.getInstance().getType() : "standalone";
    }
}
