package com.fr.general.data;

/**
 * Rows and named columns of table data; indexes are 0-based.
 */
public interface DataModel {

    int getColumnCount() throws TableDataException;

    String getColumnName(int columnIndex) throws TableDataException;

    int getRowCount() throws TableDataException;

    Object getValueAt(int rowIndex, int columnIndex) throws TableDataException;
}
