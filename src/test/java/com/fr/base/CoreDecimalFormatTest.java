/*
 * Formats 0.25 to one decimal in both ways: plain format gives 0.2 and formatRoundingModeUp gives
 * 0.3.
 */
package com.fr.base;

import org.junit.Test;

import java.text.DecimalFormat;

import static org.junit.Assert.assertEquals;

public class CoreDecimalFormatTest {

    @Test
    public void roundsHalfUpOnlyWhenAsked() {
        CoreDecimalFormat format = new CoreDecimalFormat(new DecimalFormat("#0.0"), "#0.0");
        // DecimalFormat rounds HALF_EVEN by default, and 0.25 is exact as a double, so the tie
        // goes to the even digit 2.
        assertEquals("0.2", format.format(0.25));
        assertEquals("0.3", format.formatRoundingModeUp(0.25));
    }
}
