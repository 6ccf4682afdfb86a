package com.fr.general;

/**
 * Gives the URL of a service by its kind.
 */
public abstract class SiteCenter {

    /**
     * The URL of the kind, or null when none is known.
     */
    public abstract String acquireUrlByKind(String kind);

    /**
     * The URL of the kind, or the default when none is known.
     */
    public abstract String acquireUrlByKind(String kind, String defaultUrl);
}
