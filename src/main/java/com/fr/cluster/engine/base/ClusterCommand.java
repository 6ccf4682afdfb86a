package com.fr.cluster.engine.base;

import com.fr.event.BaseEvent;
import com.fr.event.Event;
import com.fr.event.Null;
import com.fr.stable.collections.combination.Pair;
import com.fr.third.jgroups.View;

/**
 * Commands to the cluster member module: take a new view, record a node's name, IP or HTTP
 * port (id, value), lead this node into or out of the cluster.
 */
public class ClusterCommand {

    public static final Event<View> REFRESH = new BaseEvent<View>();

    public static final Event<Pair<String, String>> UPDATE_NODE_NAME = new BaseEvent<Pair<String, String>>();

    public static final Event<Pair<String, String>> UPDATE_NODE_IP = new BaseEvent<Pair<String, String>>();

    public static final Event<Pair<String, Integer>> UPDATE_NODE_PORT = new BaseEvent<Pair<String, Integer>>();

    public static final Event<Null> APPROACH = new BaseEvent<Null>();

    public static final Event<Null> LEAVE = new BaseEvent<Null>();
}
