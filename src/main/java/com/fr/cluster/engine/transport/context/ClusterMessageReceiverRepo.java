/*
 * Looks up receivers by name; DefaultMessageDispatcher reads it to route incoming messages.
 */
package com.fr.cluster.engine.transport.context;

public interface ClusterMessageReceiverRepo {

    ClusterMessageReceiver get(String name);

    void save(ClusterMessageReceiver receiver);

}
