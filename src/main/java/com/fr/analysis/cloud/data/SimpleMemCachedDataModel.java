/*
 * Holds a whole table in memory as a list of rows plus column names, so rows can be counted and
 * read by index. The data either comes ready-made through the list constructor, which stores the
 * given list and array directly, or is read from a ResultSet by the deprecated constructor. That
 * constructor copies every row and then closes the ResultSet. When reading fails, no rows are
 * kept. release empties the row list.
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
import java.util.ArrayList;
import java.util.List;

/**
 * 将结果集全部缓存在内存中的TableDataModel
 */
public class SimpleMemCachedDataModel extends AbstractDataModel {
    private static final long serialVersionUID = 4818086952811007973L;

    private String[] columnNames;

    private List<RowData> data;

    public SimpleMemCachedDataModel(List<RowData> data, String[] columnNames){
        this.columnNames = columnNames;
        this.data = data;
    }


    @Deprecated
    public SimpleMemCachedDataModel(ResultSet resultSet) {
        if (resultSet != null) {
            initResultSet(resultSet);
        }
    }

    private void initResultSet(ResultSet resultSet) {
        try {
            ResultSetMetaData metaData = resultSet.getMetaData();
            this.columnNames = creatColumnName(metaData);
            this.data = createRowList(resultSet, metaData);
        } catch (Exception e) {
            // createRowList builds its rows in a local list, so none of them reach this.data on
            // failure; column names read before the failure are kept, but the model has no rows.
            if (this.data == null) {
                this.data = new ArrayList<RowData>();
            }
            if (this.columnNames == null) {
                this.columnNames = new String[0];
            }
            if(e.getCause() != null){
                FineLoggerFactory.getLogger().error("Caused By:" + e.getCause().getMessage(), e.getCause());
            }
        } finally {
            try {
                // This runs on success and on failure alike, so the deprecated constructor closes
                // the ResultSet it was given.
                resultSet.close();
            } catch (SQLException e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
    }

    public int getColumnCount() throws TableDataException {
        if (columnNames != null) {
            return columnNames.length;
        }
        return 0;
    }

    public String getColumnName(int columnIndex) throws TableDataException {
        if (columnNames != null && (columnNames.length > columnIndex)) {
            return columnNames[columnIndex];
        }

        return "";
    }

    public int getRowCount() throws TableDataException {
        if (data == null) {
            return 0;
        }
        return data.size();
    }

    public Object getValueAt(int row, int column) throws TableDataException {

        // A row past the end gives null: with 3 rows, row 2 reads the last row and row 3 returns
        // null.
        if (null == data || data.size() <= row) {
            return null;
        }
        return data.get(row).getColumnData(column);
    }



    /**
     * 释放自己缓存对象
     */
    public void release() throws Exception {
        try {
            super.release();
        } finally {
            // The list is cleared in place, so when it came from the list constructor, the
            // caller's own list is emptied too.
            if (data != null) {
                data.clear();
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


            // Empty names are numbered by their index, except that the one at index 0 gets no
            // number: indexes 0, 1 and 2 give Column, Column1 and Column2.
            columnName[iIter] = ComparatorUtils.equals(name, "") ?
                    "Column" + (iIter == 0 ? "" : String.valueOf(iIter)) : name;
        }

        return columnName;
    }

    /**
     * 生成行数据
     *
     * @return 行数据的list
     */
    private List<RowData> createRowList(ResultSet resultSet, ResultSetMetaData metaData) throws TableDataException, SQLException {
        List<RowData> dataList = new ArrayList<RowData>();
        int count = metaData.getColumnCount();

        try {
            while (resultSet.next()) {
                ArrayListRowData row = new ArrayListRowData();
                for (int i = 0; i < count; i++) {
                    try{
                        Object columnObj = resultSet.getObject(i+1);
                        row.addColumnData(columnObj);
                    }catch (SQLException e){
                        //读取失败的列以null填充,不抛出异常
                        row.addColumnData(null);
                    }
                }
                dataList.add(row);
            }
            return dataList;
        } catch (Exception e) {
            // this.data is still null when release runs here, so no rows are cleared; the
            // exception is rethrown as TableDataException, and initResultSet handles it.
            try {
                release();
            } catch (Exception exception) {
                FineLoggerFactory.getLogger().error("Error happens while releaseConnection");
            }
            if(e.getCause() != null){
                FineLoggerFactory.getLogger().error("Caused By:" + e.getCause().getMessage(), e.getCause());
            }
            throw new TableDataException(e.getMessage(), e);
        }

    }


}
