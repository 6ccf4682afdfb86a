package com.fr.data;

import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base of the data models. Its iterator gives the row indexes, and a column of a row is read
 * with getIteratorDataByColumn.
 */
public abstract class AbstractDataModel implements DataModel, Serializable {

    private static final long serialVersionUID = 1L;

    public boolean hasRow(int row) throws TableDataException {
        return row >= 0 && row < getRowCount();
    }

    public Iterator getDataIterator() {
        return new Iterator() {
            private int row = 0;

            @Override
            public boolean hasNext() {
                try {
                    return hasRow(row);
                } catch (TableDataException e) {
                    return false;
                }
            }

            @Override
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return row++;
            }
        };
    }

    public Object getIteratorDataByColumn(Object data, int columnIndex) {
        try {
            return getValueAt((Integer) data, columnIndex);
        } catch (TableDataException e) {
            return null;
        }
    }

    /**
     * Frees what the model holds; this base holds nothing.
     */
    public void release() throws Exception {
    }
}
