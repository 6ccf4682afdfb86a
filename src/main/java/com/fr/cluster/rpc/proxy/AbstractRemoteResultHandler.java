package com.fr.cluster.rpc.proxy;

/**
 * Base of the result handlers.
 */
public abstract class AbstractRemoteResultHandler implements RemoteResultHandler {
}
