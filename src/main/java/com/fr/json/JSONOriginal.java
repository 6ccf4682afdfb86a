package com.fr.json;

/**
 * Marks a value that JSON containers keep as it is, without converting or copying it.
 */
public interface JSONOriginal {
}
