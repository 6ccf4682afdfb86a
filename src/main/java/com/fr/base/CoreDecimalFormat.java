package com.fr.base;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * A number format on a DecimalFormat. Plain formatting rounds as the DecimalFormat does (half
 * even); {@link #formatRoundingModeUp} rounds half up, as people expect to read numbers.
 */
public class CoreDecimalFormat extends Format {

    private final DecimalFormat format;
    private final String pattern;

    /**
     * @param format  the format to use
     * @param pattern the pattern the format was built from
     */
    public CoreDecimalFormat(DecimalFormat format, String pattern) {
        this.format = format;
        this.pattern = pattern;
    }

    public String formatRoundingModeUp(Object number) {
        DecimalFormat halfUp = (DecimalFormat) format.clone();
        halfUp.setRoundingMode(RoundingMode.HALF_UP);
        return halfUp.format(number);
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        return format.format(obj, toAppendTo, pos);
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        return format.parseObject(source, pos);
    }

    @Override
    public String toString() {
        return pattern;
    }
}
