/*
 * Checks FormatField's previews of a pattern, the Format it returns for each kind of content, and
 * the JSON list it builds for the client.
 */
package com.fr.data.core;

import com.fr.base.CoreDecimalFormat;
import com.fr.base.TextFormat;
import com.fr.general.date.FineDateFormat;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FormatFieldTest {

    private final FormatField field = FormatField.getInstance();

    @Test
    public void offersFormatsPreviewsAndClientJson() throws Exception {
        // 12,345.68 matches the sample 12345.6789 used below, grouped and rounded to two places.
        assertEquals("12,345.68", field.getFormatValue(FormatField.FormatContents.NUMBER, "#,##0.00"));
        // Percent multiplies by 100 and #0 drops the fraction, so 12345.6789 becomes 1234567.89
        // and is shown as 1234568%.
        assertEquals("1234568%", field.getFormat(FormatField.FormatContents.PERCENT, "#0%").format(12345.6789));
        assertTrue(field.getFormat(FormatField.FormatContents.CURRENCY, "¤#0") instanceof CoreDecimalFormat);

        Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05");
        assertEquals("2024/03/05", field.getFormat(FormatField.FormatContents.DATE, "yyyy/MM/dd").format(date));
        // a bad date pattern falls back to the default date format
        assertEquals("2024-03-05", ((FineDateFormat) field.getFormat(FormatField.FormatContents.DATE, "yyyy-qq")).format(date));
        // Text content gets the shared TextFormat instance and ignores the pattern, here null.
        assertEquals(TextFormat.getInstance(), field.getFormat(FormatField.FormatContents.TEXT, null));
        // The NULL kind gives no Format, whatever the pattern.
        assertNull(field.getFormat(FormatField.FormatContents.NULL, "#0"));

        List entries = field.createJSONArray().getList();
        // The list has eight entries indexed by the contents constant, so NUMBER's entry sits at
        // position NUMBER.
        assertEquals(8, entries.size());
        JSONObject number = (JSONObject) entries.get(FormatField.FormatContents.NUMBER);
        assertEquals(FormatField.FormatContents.NUMBER, number.get("contents"));
        // The number entry offers five patterns.
        assertEquals(5, ((JSONArray) number.get("value")).getList().size());
        // getContents maps an entry's key back to its contents constant.
        assertEquals(FormatField.FormatContents.NUMBER, field.getContents(number.get("key")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void previewOfBadNumberPatternThrows() {
        // A pattern with two decimal points cannot be parsed, and the preview lets the exception
        // through.
        field.getFormatValue(FormatField.FormatContents.NUMBER, "#0.0.0");
    }
}
