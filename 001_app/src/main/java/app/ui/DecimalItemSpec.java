package app.ui;

/**
 * An option item holding a Double within a range, shown with a number of decimals.
 */
public class DecimalItemSpec extends ConfigStore {
    /** Attribute keys: the range ends (Number), the decimals (Number), the Locale of the text
     *  (null for the default) and whether negative input is allowed (Boolean). */
    public static final String MINIMUM = "DecimalItemSpec.minimum";
    public static final String MAXIMUM = "DecimalItemSpec.maximum";
    public static final String DECIMALS = "DecimalItemSpec.decimals";
    public static final String LOCALE = "DecimalItemSpec.locale";
    public static final String ALLOW_NEGATIVE = "DecimalItemSpec.allowNegative";

    public DecimalItemSpec(String name, double value, double min, double max, int decimals) {
        super(name, Double.valueOf(value));
        set(MINIMUM, Double.valueOf(min));
        set(MAXIMUM, Double.valueOf(max));
        set(DECIMALS, Integer.valueOf(decimals));
        set(ALLOW_NEGATIVE, ValueEquality.valueOf(min < 0));
    }
}
