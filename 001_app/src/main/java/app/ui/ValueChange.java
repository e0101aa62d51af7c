package app.ui;

/**
 * A node carrying a value from a source item.
 */
public interface ValueChange extends ObserverNode {
    Object getSource();

    Object getValue();
}
