package com.fr.stable.query.data.func;

/**
 * Function applied to a query column, such as a sum or a count.
 */
public interface ColumnFunc {

    String getName();
}
