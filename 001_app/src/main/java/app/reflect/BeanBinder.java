package app.reflect;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * Binds bean properties to the string entries of a Map.
 */
public interface BeanBinder {
    void bindProperty(String propertyName, String alias) throws IntrospectionException;

    void readInto(Object bean, Map props, TypeConverter converter);

    void writeFrom(Object bean, Map props, TypeConverter converter);

    PropertyChangeListener createListener(Object bean, Map props, TypeConverter converter);
}
