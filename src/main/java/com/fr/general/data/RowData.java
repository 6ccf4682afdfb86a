package com.fr.general.data;

/**
 * One row of table data.
 */
public interface RowData {

    Object getColumnData(int columnIndex);
}
