package app.ui;

import app.reflect.TypeConverter;

/**
 * Integer text, parsed values held to a range.
 */
class IntegerRangeFormat implements TypeConverter {
    private final int min;
    private final int max;

    IntegerRangeFormat(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public String format(Object value, Class type) {
        return value == null ? null : String.valueOf(((Number) value).intValue());
    }

    /** Null for blank text; NumberFormatException for text that is no integer. */
    public Object convert(String text, Class type) {
        if (text == null || text.trim().length() == 0)
            return null;
        int v = Integer.parseInt(text.trim());
        return Integer.valueOf(Math.max(min, Math.min(max, v)));
    }
}
