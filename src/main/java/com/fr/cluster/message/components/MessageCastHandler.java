package com.fr.cluster.message.components;

import com.fr.cluster.core.ClusterNode;

import java.util.Map;

/**
 * Takes the answers of a request cast without waiting.
 */
public interface MessageCastHandler<Response> {

    void done(Map<ClusterNode, Response> responses) throws Exception;
}
