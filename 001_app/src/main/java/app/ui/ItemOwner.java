package app.ui;

/**
 * An item that also keeps a stored value, which editors can take over.
 */
public interface ItemOwner {
    Object getStoredValue();
}
