package app.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A named group of option items, shown as an expandable row. The events of its items are passed
 * on with the item as source.
 */
public class ItemGroup extends Item {
    private final List items = new ArrayList();
    private boolean expanded;
    private final PropertyChangeListener forwarder = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            changeSupport.firePropertyChange(e);
        }
    };

    public ItemGroup(String name) {
        super(name);
    }

    public ConfigStore add(ConfigStore item) {
        items.add(item);
        item.addPropertyChangeListener(forwarder);
        return item;
    }

    /** Adds an item whose value is one of the given values, the one at defaultIndex at first. */
    public ConfigStore addEnum(String key, String[] values, int defaultIndex) {
        return add(new ConfigStore(key, values[defaultIndex]));
    }

    public ConfigStore addBool(String key, boolean value) {
        return add(new ConfigStore(key, ValueEquality.valueOf(value)));
    }

    /** The item of that name, or null. */
    public ConfigStore getItem(String key) {
        for (int i = 0; i < items.size(); i++) {
            ConfigStore item = (ConfigStore) items.get(i);
            if (item.getName().equals(key))
                return item;
        }
        return null;
    }

    public boolean getBool(String key) {
        return Boolean.TRUE.equals(getItem(key).getValue());
    }

    public String getString(String key) {
        return (String) getItem(key).getValue();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getChildCount() {
        return items.size();
    }

    public Iterator iterator() {
        return items.iterator();
    }

    public int size() {
        return items.size();
    }

    public ObserverNode get(int i) {
        return (ObserverNode) items.get(i);
    }

    public boolean isGroup() {
        return true;
    }

    public boolean isEditable() {
        return false;
    }
}
