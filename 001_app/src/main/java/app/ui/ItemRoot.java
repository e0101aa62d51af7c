package app.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The top-level items of an option sheet. The change events of all its items reach the item
 * change listeners with the item as source.
 */
public class ItemRoot {
    private final List items = new ArrayList();
    private final ObservableBean changeSupport = new ObservableBean(this);
    private final PropertyChangeListener forwarder = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            changeSupport.firePropertyChange(e);
        }
    };

    public void add(Item item) {
        items.add(item);
        item.addPropertyChangeListener(forwarder);
    }

    public Iterator iterator() {
        return items.iterator();
    }

    public void addItemChangeListener(PropertyChangeListener l) {
        changeSupport.addPropertyChangeListener(l);
    }

    public void removeItemChangeListener(PropertyChangeListener l) {
        changeSupport.removePropertyChangeListener(l);
    }

    /** Called before a changed row is redrawn; the items hold their state themselves. */
    public void refresh() {
    }
}
