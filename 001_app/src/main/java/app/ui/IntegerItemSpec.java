package app.ui;

/**
 * An option item holding an Integer within a range.
 */
public class IntegerItemSpec extends ConfigStore {
    /** Attribute keys: the range ends (Number) and whether negative input is allowed (Boolean). */
    public static final String MINIMUM = "IntegerItemSpec.minimum";
    public static final String MAXIMUM = "IntegerItemSpec.maximum";
    public static final String ALLOW_NEGATIVE = "IntegerItemSpec.allowNegative";

    public IntegerItemSpec(String name, int value, int min, int max) {
        super(name, Integer.valueOf(value));
        set(MINIMUM, Integer.valueOf(min));
        set(MAXIMUM, Integer.valueOf(max));
        set(ALLOW_NEGATIVE, ValueEquality.valueOf(min < 0));
    }
}
