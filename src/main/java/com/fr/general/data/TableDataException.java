/*
 * A checked exception, so callers that read table data must handle or declare it.
 */
package com.fr.general.data;

/**
 * Failure while reading table data.
 */
public class TableDataException extends Exception {

    public TableDataException(String message) {
        super(message);
    }

    public TableDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
