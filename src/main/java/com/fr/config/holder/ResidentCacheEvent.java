package com.fr.config.holder;

/**
 * A cache to refresh along with the configurations, sent with a validation.
 */
public class ResidentCacheEvent {
}
