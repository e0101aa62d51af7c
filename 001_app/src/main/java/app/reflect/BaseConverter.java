/*
 * Base for converters of one class: format and convert return null for null, and pass any other
 * input to the subclass's stringify or instantiate, whose IllegalArgumentException reaches the
 * caller.
 */
package app.reflect;

/**
 * Converter for one class; null passes through both ways.
 */
public abstract class BaseConverter implements TypeConverter {
    private final Class handledClass;

    protected BaseConverter(Class handledClass) {
        this.handledClass = handledClass;
    }

    public Class getHandledClass() {
        return handledClass;
    }

    public String format(Object value, Class type) {
        return value == null ? null : stringify(value);
    }

    public Object convert(String text, Class type) {
        return text == null ? null : instantiate(text);
    }

    protected abstract Object instantiate(String text) throws IllegalArgumentException;

    protected abstract String stringify(Object value) throws IllegalArgumentException;
}
