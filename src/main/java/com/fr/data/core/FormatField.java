/*
 * Supplies the format categories offered for styling values. For each category code it holds a
 * localized label and a list of pattern strings. It also turns a chosen category and pattern into
 * a Format or a preview string, and serializes all categories to JSON. Codes come from
 * FormatContents; getContents and getName translate between a label and a code, and getFormatArray
 * picks the patterns. createJSONArray builds one FormatMap per code, and each FormatMap reads its
 * label and patterns back through the shared instance from getInstance. Unknown codes fall back to
 * the NULL label, an empty pattern list, the sample-number preview or a null Format.
 */
package com.fr.data.core;

import com.fr.base.CoreDecimalFormat;
import com.fr.base.TextFormat;
import com.fr.general.ComparatorUtils;
import com.fr.general.date.FineDateFormat;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.locale.InterProviderFactory;
import com.fr.stable.ArrayUtils;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 新定义的初始化NAME值的工具函数
 */
public class FormatField {
	/**
	 * The codes run from 0 to 7. NUMBER to SCIENTIFIC must stay the contiguous range 1 to 4, since
	 * getFormatValue and getFormat test them as a range. createJSONArray also lists every code.
	 */
	public static class FormatContents {
		public static final int NULL = 0;
		public static final int NUMBER = 1;
		public static final int CURRENCY = 2;
		public static final int PERCENT = 3;
		public static final int SCIENTIFIC = 4;
		public static final int DATE = 5;
		public static final int TIME = 6;
		public static final int TEXT = 7;
	}

	/**
	 * Shared instance, created on the first getInstance call and reused afterwards, so the labels
	 * are looked up only once.
	 */
	private static FormatField format;
	/**
	 * Sample number formatted when previewing numeric patterns; its plain text 12345.6789 is also
	 * the fallback preview for codes without their own preview.
	 */
	private static final double DOUBLE_VALUE = 12345.6789;

    /**
     * Localized labels that getContents matches against and getName returns; they are looked up
     * when the instance is built, so they keep that locale from then on.
     */
    private final String NULL = InterProviderFactory.getProvider().getLocText("Fine-Core_StyleFormat_None");
	private final String NUMBER = InterProviderFactory.getProvider().getLocText("Fine-Core_Number");
	private final String CURRENCY = InterProviderFactory.getProvider().getLocText("Fine-Core_StyleFormat_Currency");
	private final String PERCENT = InterProviderFactory.getProvider().getLocText("Fine-Core_StyleFormat_Percent");
	private final String SCIENTIFIC = InterProviderFactory.getProvider().getLocText("Fine-Core_StyleFormat_Scientific");
	private final String DATE =  InterProviderFactory.getProvider().getLocText("Fine-Core_StyleFormat_Date");
	private final String TIME =  InterProviderFactory.getProvider().getLocText("Fine-Core_StyleFormat_Time");
	private final String TEXT =  InterProviderFactory.getProvider().getLocText("Fine-Core_StyleFormat_Text");


    /**
     * NULL and TEXT offer no patterns, so their JSON value is an empty array.
     */
    private final String[] noneArray = new String[0];
    /**
     * Patterns in java.text.DecimalFormat syntax, as passed to DecimalFormat in getFormatValue and
     * getFormat.
     */
    private final String[] numberArray = new String[]{"#0", "#0.00", "#0.0#", "#,##0", "#,##0.00"};
    /**
     * The ¤ character is DecimalFormat's currency sign placeholder, and the part after a semicolon
     * is the negative subpattern; for example ¤#,##0.00;(¤#,##0.00) shows negatives in
     * parentheses.
     */
    private final String[] currencyArray = new String[]{
    		"¤#0", "¤#0.00", "¤#,##0", "¤#,##0.0", "¤#,##0.00",
    		"¤#,##0;¤-#,##0", "¤#,##0.00;¤-#,##0.00",
    		"¤#,##0.00;(¤#,##0.00)", "$#,##0;($#,##0)", "$#,##0.00;($#,##0.00)", "#,##0;-#,##0"};
    private final String[] percentArray = new String[]{"#0%", "#0.0%", "#0.00%", "#0.000%", "#0.0000%"};
    private final String[] scientficArray = new String[]{"0.00E00", "##0.0E0"};
    /**
     * SimpleDateFormat patterns, returned only when getFormatArray is called with isForWidget
     * false.
     */
    private final String[] dateArray = new String[]{
    		"yyyy-MM-dd", "yyyy/MM/dd","yyyy-M-d","yyyy/M/d",
    		"yyyy-MM", "yyyy/MM",
    		//常规日期
			"MM/dd/yyyy", "EEEEE, MMMMM dd, yyyy", "MMMM d, yyyy", "MM/d/yy", "d-MMM-yy", "MM.d.yyyy",
			"MMM. d, yyyy", "d MMMMM yyyy", "MMMMM yy", "MM-yy", "d-MMM", "M-d-yy",
    		};
    private final String[] timeArray = new String[]{
    		"yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd hh:mm:ss", "yyyy-M-d h:mm", "yyyy-M-d H:mm",
    		// 时间格式,默认增加HH:mm:ss/hh:mm:ss，分别表示24和12小时
    		"HH:mm:ss", "hh:mm:ss",

    		"MM/dd/yyyy hh:mm:ss", "MM/dd/yyyy HH:mm:ss",
    		"MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy HH:mm:ss a",
    		"MM/dd/yyyy h:mm a", "MM/dd/yyyy H:mm a",

    		"h:mm","H:mm","h:mm:ss","H:mm:ss",

            // global-format
            "hh:mm", "HH:mm", "mm:ss",
            "mm:ss.0", "[h]:mm:ss", "[H]:mm:ss",

            "h:mm:ss a","HH:mm:ss a", "h:mm:ss a, z","HH:mm:ss a, z"
    };
    /**
     * Date patterns returned by the one-argument getFormatArray and by getDateFormatArray; three
     * entries are localized patterns read from the locale provider.
     */
    private final String[] dateArray4Widget = new String[]{
            "yyyy-MM-dd", "yyyy/MM/dd",
            InterProviderFactory.getProvider().getLocText("Fine-Core_DateFormat-yyyyMMdd"),
            "yyyy-M-d", "yyyy/M/d",
            InterProviderFactory.getProvider().getLocText("Fine-Core_DateFormat-yyyyMd"),
            "yyyy-MM", "yyyy/MM",
            InterProviderFactory.getProvider().getLocText("Fine-Core_DateFormat-yyyyMM"),
            //常规日期
            "MM/dd/yyyy", "MM/d/yy", "MM.dd.yyyy", "MM.d.yyyy", "MM-yy", "M-d-yy"
    };
    /**
     * Time patterns for widgets, chosen by default in the one-argument getFormatArray.
     */
    private final String[] timeArray4Widget = new String[]{
            "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss",
            "yyyy-MM-dd hh:mm:ss", "yyyy/MM/dd hh:mm:ss",
            "yyyy-MM-dd HH:mm:ss a", "yyyy/MM/dd HH:mm:ss a",
            "yyyy-MM-dd hh:mm:ss a", "yyyy/MM/dd hh:mm:ss a",
            "MM/dd/yyyy hh:mm:ss", "MM/dd/yyyy HH:mm:ss",
            "MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy HH:mm:ss a",
            "MM/dd/yyyy h:mm a", "MM/dd/yyyy H:mm a",
            "yyyy-M-d h:mm", "yyyy-M-d H:mm",

            "h:mm:ss a","HH:mm:ss a", "HH:mm:ss", "hh:mm:ss",
            // global-format
            "h:mm","H:mm","h:mm:ss","H:mm:ss",
            "hh:mm", "HH:mm", "mm:ss"
    };
    private final String[] textArray = new String[0];

	/**
	 * Creates the instance lazily; FormatMap also calls this, so createJSONArray on any instance
	 * reads the shared one's labels and arrays.
	 */
	public static FormatField getInstance() {
		if (format == null) {
			format = new FormatField();
		}
		return format;
	}

    /**
     * Builds one JSON object per code in ascending order from 0 to 7, each with key (label), value
     * (pattern list, using the widget variant for date and time) and contents (the code).
     */
    public JSONArray createJSONArray() throws Exception {
        JSONArray da = new JSONArray();
        da.put(new FormatMap(FormatContents.NULL).createJSON());
        da.put(new FormatMap(FormatContents.NUMBER).createJSON());
        da.put(new FormatMap(FormatContents.CURRENCY).createJSON());
        da.put(new FormatMap(FormatContents.PERCENT).createJSON());
        da.put(new FormatMap(FormatContents.SCIENTIFIC).createJSON());
        da.put(new FormatMap(FormatContents.DATE).createJSON());
        da.put(new FormatMap(FormatContents.TIME).createJSON());
        da.put(new FormatMap(FormatContents.TEXT).createJSON());

        return da;
    }

    /**
     * Maps a localized label back to its code by comparing it with each label field; null or an
     * unmatched value, such as a label in another locale, returns NULL (0).
     */
    public int getContents(Object name) {
		if (ComparatorUtils.equals(NULL, name)) {
			return FormatContents.NULL;
		} else if (ComparatorUtils.equals(NUMBER, name)) {
			return FormatContents.NUMBER;
		} else if (ComparatorUtils.equals(CURRENCY, name)) {
			return FormatContents.CURRENCY;
		} else if (ComparatorUtils.equals(PERCENT, name)) {
			return FormatContents.PERCENT;
		} else if (ComparatorUtils.equals(SCIENTIFIC, name)) {
			return FormatContents.SCIENTIFIC;
		} else if (ComparatorUtils.equals(DATE, name)) {
			return FormatContents.DATE;
		} else if (ComparatorUtils.equals(TEXT, name)) {
			return FormatContents.TEXT;
		} else if (ComparatorUtils.equals(TIME, name)) {
			return FormatContents.TIME;
		}
		return FormatContents.NULL;
	}

	/**
	 * Inverse of getContents; 0, negative and out-of-range codes all yield the NULL label.
	 */
	public String getName(int contents) {
		switch (contents) {
		case FormatContents.NUMBER:
			return NUMBER;
		case FormatContents.CURRENCY:
			return CURRENCY;
		case FormatContents.PERCENT:
			return PERCENT;
		case FormatContents.SCIENTIFIC:
			return SCIENTIFIC;
		case FormatContents.DATE:
			return DATE;
		case FormatContents.TIME:
			return TIME;
		case FormatContents.TEXT:
			return TEXT;
		}
		return NULL;
	}

    /**
     * Defaults to the widget variants for the date and time codes.
     */
    public String[] getFormatArray(int contents){
        return getFormatArray(contents, true);
    }

    /**
     * Returns the field arrays themselves rather than copies, so a caller that writes into the
     * result changes what later calls and createJSONArray see. Codes outside 1 to 7 get the empty
     * noneArray.
     */
    public String[] getFormatArray(int contents, boolean isForWidget) {
		switch (contents) {
		case FormatContents.NUMBER:
			return numberArray;
		case FormatContents.CURRENCY:
			return currencyArray;
		case FormatContents.PERCENT:
			return percentArray;
		case FormatContents.SCIENTIFIC:
			return scientficArray;
		case FormatContents.DATE:
			return isForWidget ? dateArray4Widget : dateArray;
		case FormatContents.TIME:
			return isForWidget ? timeArray4Widget : timeArray;
		case FormatContents.TEXT:
			return textArray;
		}
		return noneArray;
	}

    /**
     * Widget date patterns followed by widget time patterns, joined into one array.
     */
    public String[] getDateFormatArray() {
        String[] dateArr = getFormatArray(FormatContents.DATE);
        String[] timeArr = getFormatArray(FormatContents.TIME);
        return ArrayUtils.addAll(dateArr, timeArr);
    }

	public String getFormatValue() {
		// Code NULL with no pattern falls through to the plain sample text 12345.6789.
		return getFormatValue(FormatContents.NULL, null);
	}

	@SuppressWarnings("deprecation")
	public String getFormatValue(int contents, String format) {
		if (contents <= FormatContents.SCIENTIFIC && contents > FormatContents.NULL) {
			if (format != null && format.length() > 0) {
				DecimalFormat dFormat = new DecimalFormat(format);
				return new CoreDecimalFormat(dFormat, format).formatRoundingModeUp(new Double(DOUBLE_VALUE));
			}
		} else if (contents == FormatContents.DATE || contents == FormatContents.TIME) {
			if (format != null && format.length() > 0) {
				final SimpleDateFormat sdf = new SimpleDateFormat(format);
				return sdf.format(new Date());
			} else {
                return new Date().toString();
			}
		}
		return String.valueOf(DOUBLE_VALUE);
	}

	public Format getFormat(int contents, String format) {
		// Numeric codes get a CoreDecimalFormat wrapping the pattern; an empty pattern, or one
		// that the DecimalFormat constructor rejects, yields a DecimalFormat with an empty pattern
		// instead.
		if (contents <= FormatContents.SCIENTIFIC && contents > FormatContents.NULL) {
			if (format != null && format.length() > 0) {
				try {
					DecimalFormat dFormat = new DecimalFormat(format);
					return new CoreDecimalFormat(dFormat, format);
				} catch (Exception e) {
					return new DecimalFormat("");
				}
			} else {
				return new DecimalFormat("");
			}
		} else if (contents == FormatContents.DATE || contents == FormatContents.TIME) {
			if (format != null && format.length() > 0) {
				try {
					FineDateFormat dateFormat = FineDateFormat.getInstance(format);
					// Formats the current date once as a probe, so a pattern that fails only at
					// formatting time also falls back to the default FineDateFormat.
					dateFormat.format(new Date());
					return dateFormat;
				} catch (Exception e) {
					// 让日期的格式为默认的。
					return new FineDateFormat();
				}
			}else{
				return new FineDateFormat();
			}
		}else if(contents==FormatContents.TEXT){
			return TextFormat.getInstance();
		}

		// NULL and unknown codes return null, so callers must check the result before formatting
		// with it.
		return null;
	}
    
    /**
     * Holds one category's label, pattern list and code for serialization; the label and list come
     * from the shared instance, not from the instance that called createJSONArray.
     */
    private static class FormatMap {
        private String key;
        private String[] value;
        private int contents;
        
        public FormatMap(int contents) {
            this.contents = contents;
            setKey(FormatField.getInstance().getName(contents));
            setValue(FormatField.getInstance().getFormatArray(contents));
        }

        public JSONObject createJSON() {
            JSONObject jo = new JSONObject();
            jo.put("key", getKey());
            jo.put("value", getValue());
            jo.put("contents", contents);
            return jo;
        }

        public String getKey() {
            return key;
        }

        private void setKey(String key) {
            this.key = key;
        }

        public String[] getValue() {
            return value;
        }

        private void setValue(String[] value) {
            this.value = value;
        }
    }
}
