package com.fr.cluster.message.components;

/**
 * Takes the answer of a request sent without waiting.
 */
public interface MessageResultHandler<Response> {

    void done(Response response) throws Exception;
}
