package app.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Conditions on the values of a group's items, and items enabled exactly while a condition
 * holds for the group.
 */
public class OptionDependencies {
    private final ItemGroup group;

    public OptionDependencies(ItemGroup group) {
        this.group = group;
    }

    /** Holds when the item's value equals value. */
    public DependencyCondition valueCondition(String key, Object value) {
        return new ValueCondition(this, false, group.getItem(key), value);
    }

    /** Holds when the item's value differs from value. */
    public DependencyCondition valueNotCondition(String key, Object value) {
        return new ValueCondition(this, true, group.getItem(key), value);
    }

    /** Holds when the item's value is in values, or with reverse when it is not. */
    public DependencyCondition valueInCondition(String key, Collection values, boolean reverse) {
        return new ValueInCondition(this, reverse, group.getItem(key), values);
    }

    public void enableOnValue(String key, Object value, String dependentKey) {
        enableOnCondition(valueCondition(key, value), group.getItem(dependentKey));
    }

    /** Enables the item now and after each value change of the condition's items. */
    public void enableOnCondition(final DependencyCondition condition, final ConfigStore dependent) {
        PropertyChangeListener l = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                dependent.setEnabled(condition.matches(group));
            }
        };
        List sources = new ArrayList();
        condition.addSource(sources);
        for (Iterator it = sources.iterator(); it.hasNext();)
            ((ConfigStore) it.next()).addPropertyChangeListener(ItemEditor.VALUE, l);
        dependent.setEnabled(condition.matches(group));
    }

    /** A condition on observer nodes; a group matches when one of its members does. */
    public abstract static class DependencyCondition {
        public abstract boolean matches(ObserverNode node);

        /** Adds the items whose values the condition reads. */
        public abstract void addSource(Collection sources);

        public DependencyCondition and(final DependencyCondition other) {
            final DependencyCondition first = this;
            return new DependencyCondition() {
                public boolean matches(ObserverNode node) {
                    return first.matches(node) && other.matches(node);
                }

                public void addSource(Collection sources) {
                    first.addSource(sources);
                    other.addSource(sources);
                }
            };
        }
    }
}
