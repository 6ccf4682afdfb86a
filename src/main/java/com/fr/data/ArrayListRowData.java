/*
 * Collects a row's cells by appending, so the n-th call fills column n-1.
 */
package com.fr.data;

import com.fr.general.data.RowData;

import java.util.ArrayList;
import java.util.List;

/**
 * A row held in a list, in column order.
 */
public class ArrayListRowData implements RowData {

    private final List<Object> columns = new ArrayList<Object>();

    public void addColumnData(Object data) {
        columns.add(data);
    }

    @Override
    public Object getColumnData(int columnIndex) {
        // An index past the last added column gives null; a negative index still throws.
        return columnIndex < columns.size() ? columns.get(columnIndex) : null;
    }
}
