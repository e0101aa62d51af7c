/*
 * Reads, writes and removes values by string key.
 */
package app.ui;

/**
 * Named attribute values.
 */
interface AttributeHolder {
    Object getAttribute(String key);

    void setAttribute(String key, Object value);

    void removeAttribute(String key);
}
