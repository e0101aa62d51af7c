package app.ui;

import java.beans.PropertyChangeListener;

/**
 * A named row of an option sheet: a group or an option item. It is the source of the change
 * events of its state.
 */
public abstract class Item implements ObserverNode {
    final ObservableBean changeSupport = new ObservableBean(this);
    private final String name;

    protected Item(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract boolean isGroup();

    public abstract boolean isEditable();

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changeSupport.addPropertyChangeListener(l);
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener l) {
        changeSupport.addPropertyChangeListener(name, l);
    }

    public String toString() {
        return name;
    }
}
