/*
 * Implements a report formula that reads a table data set by name and returns values from one of
 * its columns. It can return the whole column as an array, the value at a 1-based row, or the
 * values whose row matches a key in a second column, optionally narrowed to one match by position.
 * The model comes first from the shared live data and otherwise from building one out of the named
 * table data. Column arguments may be a column name, resolved through columnToInt, or a 1-based
 * Integer.
 */
package com.fr.function;

import com.fr.base.SynchronizedLiveDataModelUtils;
import com.fr.base.TableData;
import com.fr.data.api.TableDataAssist;
import com.fr.general.ComparatorUtils;
import com.fr.general.FArray;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.script.AbstractFunction;
import com.fr.script.Calculator;
import com.fr.security.function.RestrictScript;
import com.fr.stable.Primitive;
import com.fr.stable.script.Function;

@RestrictScript
public class VALUE extends AbstractFunction {
    @Override
    public Object run(Object[] args) {
        // Too few arguments gives ERROR_NAME, while every other failure below gives NULL.
        if (args.length < 2) {
            return Primitive.ERROR_NAME;
        }
        String tableName = args[0].toString();
        Object object = args[1];
        // Stays -1 when args[1] is neither a String nor an Integer or the name is not found, so
        // the range check below returns NULL.
        int col1 = -1;
        FArray array = new FArray();

        Calculator calculator = this.getCalculator();

        DataModel dataModel = SynchronizedLiveDataModelUtils.getSELiveDataModel4Share(calculator, tableName);
        if (dataModel == null) {
            TableData td = TableDataAssist.getTableData(calculator, tableName);
            dataModel = td == null ? null : td.createDataModel(calculator);

        }

        if (object instanceof String) {
            col1 = columnToInt(dataModel, object.toString());
        } else if (object instanceof Integer) {
            col1 = Integer.parseInt(object.toString());
        }
        try {
            // col1 is 1-based, so the valid range is 1 to getColumnCount(); with 3 columns, 0 or 4
            // returns NULL.
            if (dataModel == null || col1 > dataModel.getColumnCount() || col1 < 1) {
                return Primitive.NULL;
            }
            // The whole column is copied first, so the key filter below can use the same row index
            // i to look up both columns.
            for (int i = 0; i < dataModel.getRowCount(); i++) {
                array.add(dataModel.getValueAt(i, col1 - 1));
            }
            if (args.length <= 2) {
                return array;
            }
            // Exactly three arguments means a row position in args[2]; four or more means
            // key-column filtering.
            if (args.length > 3) {
                Object col2 = args[2];
                int keyColumn = -1;
                if (col2 instanceof String) {
                    keyColumn = columnToInt(dataModel, col2.toString());
                } else if (col2 instanceof Integer) {
                    keyColumn = Integer.parseInt(col2.toString());
                }
                if (keyColumn > dataModel.getColumnCount() || keyColumn < 1) {
                    return Primitive.NULL;
                }
                Object key = args[3];
                FArray newArray = new FArray();
                // With args (t, "name", "city", "Paris") and the city column equal to "Paris" at
                // rows 0 and 2, newArray gets the name values of rows 0 and 2.
                for (int i = 0; i < array.length(); i++) {
                    if (ComparatorUtils.equals(key, dataModel.getValueAt(i, keyColumn - 1))) {
                        newArray.add(array.elementAt(i));
                    }
                }
                if (newArray.length() == 0) {
                    return Primitive.NULL;
                }
                if (args.length == 4) {
                    return newArray;
                }
                int pos = 0;
                try {
                    // The fifth argument is a 1-based match index; a non-numeric value falls back
                    // to the first match, and values out of range are clamped, so 5 with 2 matches
                    // returns the second.
                    pos = Integer.parseInt(args[4].toString()) - 1;
                } catch (Exception exp) {
                    pos = 0;
                }
                if (pos < 0) {
                    pos = 0;
                } else if (pos > newArray.length() - 1) {
                    pos = newArray.length() - 1;
                }

                return newArray.elementAt(pos);
            }
            // Row position is 1-based, so 1 returns the first row and anything above getRowCount()
            // returns NULL.
            int pos = Integer.parseInt(args[2].toString());
            if (pos > dataModel.getRowCount() || pos < 1) {
                return Primitive.NULL;
            }

            return array.elementAt(pos - 1);
        } catch (TableDataException exp) {
            return Primitive.NULL;
        }

    }

    /**
     * Returns the 1-based index of the first column whose name matches under
     * tableDataColumnNameEquals, or -1 when the model is null, no name matches, or reading the
     * model fails (the failure is logged).
     */
    private int columnToInt(DataModel dataModel, String columnName) {
        if (dataModel != null) {
            try {
                for (int i = 0; i < dataModel.getColumnCount(); i++) {
                    if (ComparatorUtils.tableDataColumnNameEquals(dataModel.getColumnName(i), columnName)) {
                        return i + 1;
                    }
                }
            } catch (TableDataException e) {
                log(e.getMessage(), e);
                return -1;
            }
        }

        return -1;
    }

    @Override
    public Type getType() {
        return Function.REPORT;
    }

}
