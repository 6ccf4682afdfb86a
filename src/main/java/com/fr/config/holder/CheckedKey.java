package com.fr.config.holder;

/**
 * Key of a changed configuration value, as passed to {@link ConfigCallBack}.
 */
public class CheckedKey {
}
