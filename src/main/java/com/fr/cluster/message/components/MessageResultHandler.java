package com.fr.cluster.message.components;

/**
 * Takes the answer of a request sent without waiting, or null when the send failed.
 */
public interface MessageResultHandler<Response> {

    void done(Response response) throws Exception;
}
