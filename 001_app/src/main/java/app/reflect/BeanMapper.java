/*
 * Copies values between a JavaBean and a string-keyed map through bound properties, each stored
 * under an alias with its PropertyDescriptor. readInto calls each getter and puts the formatted
 * value into the map under the alias. writeFrom converts the map's value for each alias and calls
 * the setter, and the listener from createListener does the same for single property-change
 * events. All three read the shared alias-to-descriptor map, so properties must be bound before
 * any value moves, and reflection failures are logged through ErrorLog instead of being thrown.
 */
package app.reflect;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BeanMapper implements BeanBinder {
    /**
     * Class whose getters and setters bindProperty resolves.
     */
    private Class beanClass;
    /**
     * Maps each alias to its PropertyDescriptor; as a HashMap it gives readInto and writeFrom no
     * fixed order of properties.
     */
    private Map propertyDescriptors = new HashMap();
    /**
     * Property-name-to-alias pairs that rebuildDescriptors replays through bindProperty.
     */
    private Map propertyNames = new HashMap();

    public BeanMapper(Class aClass) {
        beanClass = aClass;
    }

    /**
     * The two-argument PropertyDescriptor constructor needs a getter and a setter named after the
     * property on beanClass and throws IntrospectionException otherwise, so every bound descriptor
     * has both methods; binding the same alias again replaces its earlier descriptor.
     */
    public void bindProperty(String propertyName, String alias)
        throws IntrospectionException {
        PropertyDescriptor pd = new PropertyDescriptor(propertyName, 
            beanClass);
        propertyDescriptors.put(alias, pd);
    }

    private void rebuildDescriptors()
        throws IntrospectionException {
        boolean flags = RuntimeFlags.debug;
        // Clearing first drops aliases no longer in propertyNames; if a bind throws partway, the
        // map is left only partly rebuilt.
        propertyDescriptors.clear();

        Iterator iter = propertyNames.entrySet().iterator();
        
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            bindProperty((String) entry.getKey(), (String) entry.getValue());
            
            // With the debug flag on, only the first entry is rebound.
            if (flags) {
                break;
            }
        }
    }

    /**
     * Both flags are read once, so a whole call runs under one mode.
     */
    public void readInto(Object bean, Map props, TypeConverter inputConverter) {
        int nl = RuntimeFlags.mode;
        boolean flags = RuntimeFlags.debug;
        Iterator iter = propertyDescriptors.entrySet().iterator();
        boolean hasNext = iter.hasNext();

        while (true) {
            if (hasNext) {
                Map.Entry propertyEntry = (Map.Entry) iter.next();
                PropertyDescriptor pd = (PropertyDescriptor) propertyEntry.getValue();
                String propertyName = (String) propertyEntry.getKey();

                try {
                    // NO_ARGS matches the getter's empty parameter list.
                    Object value = pd.getReadMethod().invoke(bean, NO_ARGS);

                    // The converter gets the declared property type along with the value, so it
                    // can format it by type, for example an int property's value with type int.
                    props.put(propertyName, 
                        inputConverter.format(value, pd.getPropertyType()));
                } catch (InvocationTargetException ite) {
                    ErrorLog.log(ite);
                } catch (IllegalAccessException ex1) {
                    ErrorLog.log(ex1);
                } catch (IllegalArgumentException ex2) {
                    ErrorLog.log(ex2);
                    // the flags decide whether an illegal argument ends the loop
                    if (nl != 0) {
                        // In nonzero mode the loop goes on to the next entry only when the debug
                        // flag is set; in mode zero the debug flag stops the loop below, and
                        // otherwise iteration carries on normally.
                        hasNext = flags;
                        continue;
                    }
                    if (flags) {
                        break;
                    }
                }

                hasNext = iter.hasNext();
                continue;
            }

            break;
        }
    }

    private static final Object[] NO_ARGS = new Object[0];

    /**
     * Works the other way from readInto: for each alias, the map's value is converted to the
     * property type and passed to the setter.
     */
    public void writeFrom(Object bean, Map props,
        TypeConverter inputConverter) {
        int nl = RuntimeFlags.mode;
        boolean flags = RuntimeFlags.debug;
        Iterator iter = propertyDescriptors.entrySet().iterator();
        boolean hasNext = iter.hasNext();

        while (true) {
            if (hasNext) {
                Map.Entry propertyEntry = (Map.Entry) iter.next();
                PropertyDescriptor pd = (PropertyDescriptor) propertyEntry.getValue();
                String propertyName = (String) propertyEntry.getKey();
                // A map value that is not a String makes this cast throw ClassCastException, which
                // nothing here catches.
                String rawValue = (String) props.get(propertyName);
                Object value = inputConverter.convert(rawValue, 
                        pd.getPropertyType());

                // A null conversion result skips the property and leaves the bean's current value
                // in place.
                if (value == null) {
                    hasNext = iter.hasNext();
                    continue;
                }

                try {
                    pd.getWriteMethod().invoke(bean, value);
                } catch (InvocationTargetException ite) {
                    ErrorLog.log(ite);
                } catch (IllegalAccessException ex1) {
                    ErrorLog.log(ex1);
                } catch (IllegalArgumentException ex2) {
                    ErrorLog.log(ex2);
                    // the flags decide whether an illegal argument ends the loop
                    if (nl != 0) {
                        hasNext = flags;
                        continue;
                    }
                    if (flags) {
                        break;
                    }
                }

                hasNext = iter.hasNext();
                continue;
            }

            break;
        }
    }

    /**
     * The listener reads this mapper's descriptor map when each event arrives, so later bindings
     * affect the events it handles.
     */
    public PropertyChangeListener createListener(Object bean, Map props,
        TypeConverter inputConverter) {
        return new PropertySyncListener(bean, props, inputConverter);
    }

    private final class PropertySyncListener implements PropertyChangeListener {
        private Object bean;
        private Map values;
        private TypeConverter converter;

        PropertySyncListener(Object bean, Map values, TypeConverter converter) {
            this.bean = bean;
            this.converter = converter;
        }

        public void propertyChange(PropertyChangeEvent evt) {
            int nl = RuntimeFlags.mode;
            String name = evt.getPropertyName();
            // The event's property name is looked up as an alias key, not as a bean property name.
            PropertyDescriptor pd = (PropertyDescriptor) propertyDescriptors.get(name);
            Object rawValue = pd;

            // In mode zero, events for unbound names are ignored, and the event's new value
            // replaces the descriptor as the raw value.
            if (nl == 0) {
                if (rawValue == null) {
                    return;
                }
                rawValue = evt.getNewValue();
            }

            Method writeMethod = pd.getWriteMethod();
            // The new value is cast to String, and the target type comes from the setter's first
            // parameter, not from the descriptor's property type.
            Object value = converter.convert((String) rawValue, 
                    writeMethod.getParameterTypes()[0]);

            try {
                // As in writeFrom, a null conversion result is not written.
                if ((nl == 0) && value != null) {
                    writeMethod.invoke(bean, value);
                }
            } catch (InvocationTargetException ite) {
                ErrorLog.log(ite);
            } catch (IllegalAccessException ex1) {
                ErrorLog.log(ex1);
            } catch (IllegalArgumentException ex2) {
                ErrorLog.log(ex2);
            }
        }
    }

    public static int debugFlags;
}
