package app.ui;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Text that stays a decimal number of a locale: digits with at most one decimal separator.
 */
class DecimalDocument extends IntegerDocument {
    private final String separator;

    DecimalDocument(Locale locale) {
        char c = DecimalFormatSymbols.getInstance(locale == null ? Locale.getDefault() : locale).getDecimalSeparator();
        separator = Pattern.quote(String.valueOf(c));
    }

    boolean accepts(String text) {
        return text.matches((allowNegative ? "-?" : "") + "\\d*(" + separator + "\\d*)?");
    }
}
