/*
 * Builds a column expression from a first column followed by operator and column pairs, optionally
 * wrapped in a column function. Its KEY tag lets an instance be stored in a Column through
 * Column.newColumn, so combined columns can nest inside each other, and toString puts the nested
 * ones in parentheses. Together the constructor and addColumn keep one more column than operators.
 */
package com.fr.stable.query.data.column;

import com.fr.stable.AssistUtils;
import com.fr.stable.query.data.func.ColumnFunc;

import java.util.ArrayList;
import java.util.List;

public class CombinedColumn {
    public static final ColumnType<CombinedColumn> KEY = new ColumnType<CombinedColumn>() {
    };
    private ColumnFunc func;
    private List<Column> subColumns = new ArrayList<Column>();
    private List<ColumnOperator> operators = new ArrayList<ColumnOperator>();

    public CombinedColumn(Column column) {
        subColumns.add(column);
    }

    public ColumnFunc getFunc() {
        return func;
    }

    public void setFunc(ColumnFunc func) {
        this.func = func;
    }

    public void addColumn(Column col, ColumnOperator op) {
        subColumns.add(col);
        operators.add(op);
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it alter this column's text,
     * hash code and equality.
     */
    public List<Column> getSubColumns() {
        return subColumns;
    }

    public List<ColumnOperator> getOperators() {
        return operators;
    }

    @Override
    public String toString() {
        if (subColumns == null || subColumns.isEmpty()) {
            return "";
        }
        Column c = subColumns.get(0);
        StringBuilder sb = new StringBuilder(c.isType(KEY) ?
                "(" + c.toString() + ")" : c.toString());
        int i = 0;
        // Pairs operator i with column i+1 and stops at the shorter sequence. With columns a, b
        // and a nested c, and operators that print as + and *, this gives a+b*(c); a function
        // whose name is SUM then turns it into SUM(a+b*(c)).
        for (int j = 1; j < subColumns.size() && i < operators.size(); j++, i++) {
            Column cc = subColumns.get(j);
            sb.append(operators.get(i).toString()).append(
                    cc.isType(KEY) ? "(" + cc.toString() + ")" : cc.toString()
            );
        }
        // 如果绑定了列函数
        if (func != null) {
            sb = new StringBuilder(func.getName() + "(" + sb + ")");
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        return AssistUtils.hashCode(this.func, this.subColumns, this.operators);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CombinedColumn
                && AssistUtils.equals(((CombinedColumn) obj).func, this.func)
                && AssistUtils.equals(((CombinedColumn) obj).subColumns, this.subColumns)
                && AssistUtils.equals(((CombinedColumn) obj).operators, this.operators);
    }
}
