package com.fr.cluster.message;

import com.fr.cluster.core.ClusterNode;

/**
 * Answers the requests that other nodes send to a connection.
 */
public interface ClusterServer<Request, Response> {

    /**
     * @param from the sending node; null when the view does not know it yet
     */
    Response handle(ClusterNode from, Request request) throws Exception;
}
