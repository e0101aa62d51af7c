package app.reflect;

/**
 * Converts values to text and back for a target class.
 */
public interface TypeConverter {
    /** The text of value, or null for null. */
    String format(Object value, Class type);

    /** The value of text as an object of type, or null for null. */
    Object convert(String text, Class type);
}
