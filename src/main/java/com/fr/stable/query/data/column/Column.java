/*
 * Pairs a value with a ColumnType tag, so one Column can carry a plain, combined or pivot column.
 * newColumn ties the tag's type parameter to the value's type, and unWrapColumn returns the value
 * only to a caller that passes that same tag instance, and null otherwise.
 */
package com.fr.stable.query.data.column;

import com.fr.stable.AssistUtils;

/**
 * 表示查询中的列
 *
 * <p>readonly.
 */
public class Column {
    private ColumnType type;
    private Object column;

    private Column() {
    }

    public static <T> Column newColumn(ColumnType<T> type, T col) {
        Column newCol = new Column();
        newCol.type = type;
        newCol.column = col;
        return newCol;
    }

    public boolean isType(ColumnType<?> type) {
        // Compares by reference, so only the identical tag object matches, such as a class's
        // shared KEY constant.
        return type == this.type;
    }

    @SuppressWarnings("unchecked")
    public <T> T unWrapColumn(ColumnType<T> type) {
        if (type == this.type) {
            return (T) column;
        }
        return null;
    }

    @Override
    public String toString() {
        return column != null ? column.toString() : "";
    }

    @Override
    public int hashCode() {
        return AssistUtils.hashCode(this.type, this.column);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Column
                && AssistUtils.equals(((Column) obj).type, this.type)
                && AssistUtils.equals(((Column) obj).column, this.column);
    }
}
