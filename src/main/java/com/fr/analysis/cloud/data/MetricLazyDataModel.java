/*
 * Exposes a JDBC ResultSet as a table data model that reads rows one at a time instead of loading
 * them into memory. The constructor reads only the column names from the metadata. Rows are
 * reached only through getDataIterator, whose iterator moves the ResultSet cursor forward, while
 * the random-access methods throw. A read failure during iteration releases the model, which
 * closes the ResultSet, and logs the error.
 */
package com.fr.analysis.cloud.data;

import com.fr.data.AbstractDataModel;
import com.fr.data.ArrayListRowData;
import com.fr.general.ComparatorUtils;
import com.fr.general.data.RowData;
import com.fr.general.data.TableDataException;
import com.fr.log.FineLoggerFactory;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * 逐行读取结果集的TableDataModel
 */
public class MetricLazyDataModel extends AbstractDataModel {
    private static final long serialVersionUID = 4575736178214004688L;

    private String[] columnNames;

    /**
     * The code never rewinds this cursor, so a second iterator continues where the first one
     * stopped.
     */
    private ResultSet resultSet;

    public MetricLazyDataModel(ResultSet resultSet) {
        this.resultSet = resultSet;
        initResultSetMetaData(resultSet);
    }


    private void initResultSetMetaData(ResultSet resultSet) {
        if (resultSet == null) {
            return;
        }
        // On failure the names fall back to an empty array, so construction still succeeds and
        // getColumnCount returns 0; the error is logged only when it has a cause.
        try {
            ResultSetMetaData metaData = resultSet.getMetaData();
            columnNames = creatColumnName(metaData);
        } catch (Exception e) {
            if (this.columnNames == null) {
                this.columnNames = new String[0];
            }
            if(e.getCause() != null){
                FineLoggerFactory.getLogger().error("Caused By:" + e.getCause().getMessage(), e.getCause());
            }
        }

    }

    /**
     * 创建列名
     *
     * @param metaData 数据库的元数据
     * @return 列名的数组
     * @throws SQLException SQL执行时的异常
     */
    private String[] creatColumnName(ResultSetMetaData metaData) throws SQLException {
        int columnCount = metaData.getColumnCount();
        String[] columnName = new String[columnCount];

        for (int iIter = 0; iIter < columnCount; iIter++) {
            String name = metaData.getColumnName(iIter + 1);


            // An empty name at index 0 becomes "Column" and one at index 2 becomes "Column2";
            // non-empty names are kept as they are, and repeated names are not made unique.
            columnName[iIter] = ComparatorUtils.equals(name, "") ?
                    "Column" + (iIter == 0 ? "" : String.valueOf(iIter)) : name;
        }

        return columnName;
    }

    public int getColumnCount() throws TableDataException {
        if (columnNames != null) {
            return columnNames.length;
        }
        return 0;
    }

    public String getColumnName(int columnIndex) throws TableDataException {
        // An index past the last column gives an empty string instead of an exception.
        if (columnNames != null && (columnNames.length > columnIndex)) {
            return columnNames[columnIndex];
        }

        return "";
    }

    /**
     * The row count is not known without reading the whole ResultSet, so only forward iteration is
     * offered.
     */
    public int getRowCount() throws TableDataException {
        throw getUnsupportedException();
    }

    public Object getValueAt(int row, int column) throws TableDataException {
        throw getUnsupportedException();
    }

    public boolean hasRow(int row) throws TableDataException {
        throw getUnsupportedException();
    }

    /**
     * 释放自己缓存对象
     */
    public void release() throws Exception {
        try {
            super.release();
        } finally {
            // Because errorHandle also calls release, a failed read closes the cursor; any later
            // hasNext then fails inside the driver, which is caught and reported as the end of
            // data.
            if (resultSet != null) {
                resultSet.close();
            }
        }
    }

    /**
     * 迭代器
     * 实现获取某个表某个模块数据
     *
     * @return 迭代器
     */
    public Iterator getDataIterator() {
        // Without a ResultSet the model yields an iterator that is empty from the start, so
        // callers need no null check.
        if (resultSet == null) {
            return new Iterator() {
                @Override
                public boolean hasNext() {
                    return false;
                }

                @Override
                public Object next() {
                    return null;
                }

                @Override
                public void remove() {

                }
            };
        }
        return new Iterator() {
            @Override
            public boolean hasNext() {
                if (resultSet == null) {
                    return false;
                }
                try {
                    // hasNext itself advances the cursor, so it must be called exactly once before
                    // each next; calling it twice in a row skips a row.
                    return resultSet.next();
                } catch (SQLException e) {
                    // On a read error the model is released, which closes the ResultSet, the
                    // error is logged, and iteration ends.
                    errorHandle(e);
                    return false;
                }
            }

            @Override
            public RowData next() {
                ArrayListRowData row = new ArrayListRowData();
                try{
                    // The column count is read again from the metadata for every row instead of
                    // being taken from columnNames.
                    int count = resultSet.getMetaData().getColumnCount();
                    for (int i = 0; i < count; i++) {
                        try{
                            Object columnObj = resultSet.getObject(i+1);
                            row.addColumnData(columnObj);
                        }catch (SQLException e){
                            //读取失败的列以null填充,不抛出异常
                            row.addColumnData(null);
                        }
                    }
                    return row;
                }catch (Exception e){
                    // After a failure here the row may hold only the columns read so far; it is
                    // still returned, and the model has already been released.
                    errorHandle(e);
                }

                return row;
            }

            @Override
            public void remove() {

            }
        };
    }

    /**
     * Logs the cause when there is one, otherwise the exception itself; a failure during release
     * is logged without its stack trace.
     */
    private void errorHandle(Exception e) {
        try {
            release();
        } catch (Exception exception) {
            FineLoggerFactory.getLogger().error("Error happens while releaseConnection");
        }
        if(e.getCause() != null){
            FineLoggerFactory.getLogger().error("Caused By:" + e.getCause().getMessage(), e.getCause());
        } else {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    private TableDataException getUnsupportedException() {
        return new TableDataException("The error is thrown when calling an unsupported method feature.");
    }

    @Override
    public Object getIteratorDataByColumn(Object data, int columnIndex) {
        // Rows from this model's iterator are RowData; any other object yields null.
        if (data instanceof RowData) {
            RowData rowData = (RowData) data;
            return rowData.getColumnData(columnIndex);
        }
        return null;
    }
}
