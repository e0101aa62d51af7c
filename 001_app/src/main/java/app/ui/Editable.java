package app.ui;

/**
 * The state an item editor shows: a value, an enabled flag and whether the value is undefined.
 */
public interface Editable {
    Object getValue();

    void setValue(Object value);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    /** True while the edited value is undefined. */
    boolean isEditing();

    void setEditing(boolean editing);
}
