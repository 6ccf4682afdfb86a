/*
 * Checks the VALUE and WEIGHTEDAVERAGE formula functions against a Calculator that holds one
 * three-row table named "sales". putTable runs before each test and builds a fresh calculator.
 * eval attaches that calculator to the function and wraps each argument in a node that returns it
 * unchanged, then calls evalExpression. row builds the row data the table is made from.
 */
package com.fr.function;

import com.fr.analysis.cloud.data.SimpleMemCachedDataModel;
import com.fr.data.ArrayListRowData;
import com.fr.general.FArray;
import com.fr.general.data.RowData;
import com.fr.script.AbstractFunction;
import com.fr.script.Calculator;
import com.fr.stable.Primitive;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.Node;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * VALUE and WEIGHTEDAVERAGE evaluated through AbstractFunction with a calculator holding a
 * table.
 */
public class FormulaFunctionTest {

    private Calculator calculator;

    @Before
    public void putTable() {
        List<RowData> rows = new ArrayList<RowData>();
        rows.add(row("north", "apples", 3));
        rows.add(row("south", "pears", 5));
        rows.add(row("north", "plums", 7));
        calculator = new Calculator();
        // The columns are region, fruit and amount, and the rows stay in the order north/apples/3,
        // south/pears/5, north/plums/7. Every index the tests use depends on this order.
        calculator.putTableData("sales", c -> new SimpleMemCachedDataModel(rows, new String[]{"region", "fruit", "amount"}));
    }

    @Test
    public void weightedAverageOfTwoLists() throws UtilEvalError {
        // Values 2 and 4 with weights 1 and 3 give (2*1 + 4*3) / (1 + 3) = 14 / 4 = 3.5.
        assertEquals(3.5, eval(new WEIGHTEDAVERAGE(), "2,4", "1,3"));
        // a value without a weight is left out
        assertEquals(3.5, eval(new WEIGHTEDAVERAGE(), "2,4,9", "1,3"));
    }

    @Test
    public void valueOfColumnCellAndFilteredMatches() throws UtilEvalError {
        // The column is named in upper case, and the test expects it to match the lower-case
        // "fruit" column.
        FArray column = (FArray) eval(new VALUE(), "sales", "FRUIT");
        assertEquals(3, column.length());
        assertEquals("plums", column.elementAt(2));
        // The number 3 picks the amount column and the string "2" picks the second row (south,
        // pears), so the result is 5. Both are counted from 1.
        assertEquals(5, eval(new VALUE(), "sales", 3, "2"));
        // Takes the fruit column from the rows whose region equals north, keeping table order:
        // apples, then plums.
        FArray north = (FArray) eval(new VALUE(), "sales", "fruit", "region", "north");
        assertEquals(2, north.length());
        assertEquals("apples", north.elementAt(0));
        assertEquals("plums", north.elementAt(1));
        // Column 2 (fruit) filtered on column 1 equal to north gives apples and plums. With the
        // trailing "9", the test expects the last match, plums.
        assertEquals("plums", eval(new VALUE(), "sales", 2, 1, "north", "9"));
    }

    @Test
    public void valueAnswersNullOrErrorOnBadInput() throws UtilEvalError {
        // Each bad lookup below gives Primitive.NULL: an unknown table, an unknown column, column
        // 4 of three, row 4 of three, and a filter with no match. Too few arguments gives
        // ERROR_NAME instead.
        assertSame(Primitive.NULL, eval(new VALUE(), "nosuchtable", 1));
        assertSame(Primitive.NULL, eval(new VALUE(), "sales", "nosuchcolumn"));
        assertSame(Primitive.NULL, eval(new VALUE(), "sales", 4));
        assertSame(Primitive.NULL, eval(new VALUE(), "sales", 1, "4"));
        assertSame(Primitive.NULL, eval(new VALUE(), "sales", 2, "region", "east"));
        assertSame(Primitive.ERROR_NAME, eval(new VALUE(), "sales"));
    }

    private Object eval(AbstractFunction function, Object... args) throws UtilEvalError {
        Node[] nodes = new Node[args.length];
        for (int i = 0; i < args.length; i++) {
            Object value = args[i];
            // value is a fresh local in each pass, so each node returns its own argument and
            // ignores the calculator it is given.
            nodes[i] = c -> value;
        }
        function.setCalculator(calculator);
        return function.evalExpression(nodes);
    }

    private static RowData row(Object... values) {
        ArrayListRowData row = new ArrayListRowData();
        for (Object value : values) {
            row.addColumnData(value);
        }
        return row;
    }
}
