package com.fr.compatible;

/**
 * Marks the objects that matched units give.
 */
public interface FineObject {
}
