/*
 * Holds one shared converter that formats with toString and parses by target type: String, Object
 * or a null type keep the text, char types take a Character, and other types go through
 * StringConstructorConverter.
 */
package app.reflect;

/**
 * The default converter: strings as they are, primitive types through their wrappers, other
 * classes through a String constructor.
 */
public final class DefaultConverter {
    private static final TypeConverter DEFAULT = new TypeConverter() {
        public String format(Object value, Class type) {
            return value == null ? null : value.toString();
        }

        public Object convert(String text, Class type) {
            if (text == null) {
                return null;
            }
            if (type == null || type == String.class || type == Object.class) {
                return text;
            }
            if (type == Character.class || type == Character.TYPE) {
                // Only the first character is kept, so "ab" gives 'a'; empty text makes charAt
                // throw.
                return Character.valueOf(text.charAt(0));
            }
            // Primitive targets are swapped for their wrappers first, so int.class is handled as
            // Integer.class.
            return new StringConstructorConverter(wrapper(type)).convert(text, type);
        }
    };

    private DefaultConverter() {}

    public static TypeConverter defaultInstance() {
        return DEFAULT;
    }

    /**
     * Any primitive not tested below maps to Byte. This includes byte, and also void, which is
     * primitive too; char never arrives from convert.
     */
    private static Class wrapper(Class type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == Integer.TYPE) return Integer.class;
        if (type == Double.TYPE) return Double.class;
        if (type == Boolean.TYPE) return Boolean.class;
        if (type == Long.TYPE) return Long.class;
        if (type == Float.TYPE) return Float.class;
        if (type == Short.TYPE) return Short.class;
        return Byte.class;
    }
}
