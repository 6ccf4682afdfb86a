package com.fr.stable.web;

/**
 * Where a session was opened from.
 */
public enum SessionSource {
    INTEGRATION
}
