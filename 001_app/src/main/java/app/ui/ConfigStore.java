package app.ui;

/**
 * An option item: a named value with an enabled flag, a "value undefined" flag and attributes.
 * Changes fire "value", "enabled" and "valueUndefined" events, and attribute changes fire events
 * under the attribute key.
 */
public class ConfigStore extends Item implements ValueChange {
    /** Switches of alternative code paths; all stay false. */
    public static boolean bypass, once, altPath, earlyExit, strict, lenient, strictMode;

    /** Stands for a null entry in lists and combo boxes; compared by identity. */
    public static final Object nullMarker = new Object();

    /** Attribute key of the name of the item's group, the prefix of its message keys. */
    public static final String GROUP_KEY = "ConfigStore.group";

    private Object value;
    private boolean enabled = true;
    private boolean valueUndefined;

    public ConfigStore(String name, Object value) {
        super(name);
        this.value = value;
    }

    public Object get(String key) {
        return changeSupport.getAttribute(key);
    }

    public void set(String key, Object value) {
        changeSupport.setAttribute(key, value);
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        Object old = this.value;
        this.value = value;
        changeSupport.firePropertyChange(ItemEditor.VALUE, old, value);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled;
        changeSupport.firePropertyChange(ItemEditor.ENABLED, ValueEquality.valueOf(old), ValueEquality.valueOf(enabled));
    }

    public boolean isValueUndefined() {
        return valueUndefined;
    }

    public void setValueUndefined(boolean undefined) {
        boolean old = this.valueUndefined;
        this.valueUndefined = undefined;
        changeSupport.firePropertyChange(ItemEditor.VALUE_UNDEFINED, ValueEquality.valueOf(old), ValueEquality.valueOf(undefined));
    }

    /** The item itself, as the source of its value. */
    public Object getSource() {
        return this;
    }

    public boolean isGroup() {
        return false;
    }

    public boolean isEditable() {
        return enabled;
    }
}
