package com.fr.stable.query.data.column;

/**
 * Operator that joins the columns of a combined column; toString gives its text.
 */
public enum ColumnOperator {
    PLUS("+"), MINUS("-"), MULTIPLY("*"), DIVIDE("/");

    private final String text;

    ColumnOperator(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
