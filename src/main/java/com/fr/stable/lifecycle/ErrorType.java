package com.fr.stable.lifecycle;

/**
 * Part of the program whose start failed fatally.
 */
public enum ErrorType {
    WEBSOCKET
}
