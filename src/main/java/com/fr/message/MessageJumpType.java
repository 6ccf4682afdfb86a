package com.fr.message;

/**
 * Where a platform message leads when it is opened: nowhere, or to a module of the platform.
 */
public enum MessageJumpType {
    NONE,
    MODULE
}
