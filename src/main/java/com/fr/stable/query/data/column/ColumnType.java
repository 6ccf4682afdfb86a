package com.fr.stable.query.data.column;

/**
 * Type key of a column of T. Keys are compared by identity, so each is one shared instance.
 */
public abstract class ColumnType<T> {
}
