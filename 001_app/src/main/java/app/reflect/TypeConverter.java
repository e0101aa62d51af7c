package app.reflect;

/**
 * Converts between strings and values of a type.
 */
public interface TypeConverter {
    /** The text of a value of the given type; null for null. */
    String format(Object value, Class type);

    /** A value of the given type from its text; null for null. */
    Object convert(String text, Class type);
}
