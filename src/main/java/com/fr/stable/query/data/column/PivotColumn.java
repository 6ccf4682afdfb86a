/*
 * Describes one output column of a pivot query: the values of a value column taken where a source
 * column equals one given value, published under a new name. All four fields are set through plain
 * setters with no checks, and equals and hashCode compare all of them. Changing a field after the
 * object is used as a hash key therefore breaks lookups.
 */
package com.fr.stable.query.data.column;

import com.fr.stable.AssistUtils;

/**
 * 透视查询的列
 */
public class PivotColumn {
    public static final ColumnType<PivotColumn> KEY = new ColumnType<PivotColumn>() {
    };

    private Column srcColumn;
    private Object srcColumnValue;
    private Column valueColumn;
    private String name;

    /**
     * 获取源列(常常是分类列)
     */
    public Column getSrcColumn() {
        return srcColumn;
    }

    /**
     * 设置源列(常常是分类列)
     */

    public void setSrcColumn(Column srcColumn) {
        this.srcColumn = srcColumn;
    }

    /**
     * 获取源列值(常常是分类值)
     */
    public Object getSrcColumnValue() {
        return srcColumnValue;
    }

    /**
     * 设置源列值(常常是分类值)
     */
    public void setSrcColumnValue(Object srcColumnValue) {
        this.srcColumnValue = srcColumnValue;
    }

    /**
     * 获取值列
     */
    public Column getValueColumn() {
        return valueColumn;
    }

    /**
     * 设置值列
     */
    public void setValueColumn(Column valueColumn) {
        this.valueColumn = valueColumn;
    }

    /**
     * 获取新列名称
     */
    public String getName() {
        return name;
    }

    /**
     * 设置新列名称
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Text is produced only when both columns are set; otherwise it is empty. With name
        // total_east, value column amount, source column region and value east, it reads
        // total_east[amount(region=east)]. A null value shows as <NULL>, and a null name prints as
        // the word null.
        return valueColumn != null && srcColumn != null ? name +
                "[" + valueColumn.toString() +
                "(" + srcColumn.toString() + "=" + (srcColumnValue == null ? "<NULL>" : srcColumnValue.toString()) + ")"
                + 
                 "]" : "";
    }

    @Override
    public int hashCode() {
        return AssistUtils.hashCode(this.srcColumn, this.srcColumnValue, this.valueColumn, this.name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PivotColumn
                && AssistUtils.equals(((PivotColumn)obj).srcColumn, this.srcColumn)
                && AssistUtils.equals(((PivotColumn)obj).srcColumnValue, this.srcColumnValue)
                && AssistUtils.equals(((PivotColumn)obj).valueColumn, this.valueColumn)
                && AssistUtils.equals(((PivotColumn)obj).name, this.name);
    }
}
