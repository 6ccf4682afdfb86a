package com.fr.stable.fun;

/**
 * Gives the service URL of a kind in place of the cloud's map; plug-ins add it under the tag
 * "SiteTransformer".
 */
public interface SiteTransformer {

    boolean match(String kind);

    String transform(String kind);
}
