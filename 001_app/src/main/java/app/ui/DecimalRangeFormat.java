package app.ui;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import app.reflect.TypeConverter;

/**
 * Decimal text of a locale without grouping, parsed values held to a range.
 */
class DecimalRangeFormat implements TypeConverter {
    private final NumberFormat format;
    private final double min;
    private final double max;

    DecimalRangeFormat(Locale locale, double min, double max) {
        format = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
        format.setGroupingUsed(false);
        this.min = min;
        this.max = max;
    }

    public String format(Object value, Class type) {
        return value == null ? null : format.format(((Number) value).doubleValue());
    }

    /** Null for blank text; NumberFormatException unless the whole text is a number. */
    public Object convert(String text, Class type) {
        if (text == null || text.trim().length() == 0)
            return null;
        String s = text.trim();
        ParsePosition pos = new ParsePosition(0);
        Number n = format.parse(s, pos);
        if (n == null || pos.getIndex() != s.length())
            throw new NumberFormatException(text);
        return Double.valueOf(Math.max(min, Math.min(max, n.doubleValue())));
    }
}
