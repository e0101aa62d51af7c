/*
 * Gives a source object bound property events, vetoable property events and a map of named
 * attributes, with each store created only when first needed. Attribute changes go through
 * setAttribute and removeAttribute into firePropertyChange, which drops events until adding a
 * listener has created the SwingPropertyChangeSupport. Vetoable listeners are kept apart, in a
 * general list and in per-name lists; fireVetoableChange snapshots both, asks each listener and,
 * on a veto, can announce the reverse change before rethrowing. Most methods read the static
 * ConfigStore.bypass and ConfigStore.once flags on each call, and these alter their path.
 */
package app.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Bound and vetoable property support for a source object, together with a
 * map of named attributes. Listener lists and the attribute map are created
 * on demand.
 */
class ObservableBean implements PropertySource, AttributeHolder {
    /**
     * Stays null until a property change listener is added; both fire methods return silently
     * while it is null, so earlier changes reach nobody and are not replayed.
     */
    protected PropertyChangeSupport propertyChangeSupport;

    /**
     * Maps attribute key to value; null until the first setAttribute, and it never keeps a null
     * value because null means removal.
     */
    protected Map attributes;

    /**
     * Passed to the SwingPropertyChangeSupport as event source and used as the source of events
     * built by fireVetoableChange(String, Object, Object).
     */
    private final Object source;

    public ObservableBean(final Object source) {
        this.source = source;

        // Allocated on demand.
        this.propertyChangeSupport = null;
        this.attributes = null;
    }

    /**
     * Returns null both when no attribute was ever set and when the key is absent.
     */
    public Object getAttribute(final String key) {
        Object value = this.attributes;

        if (!ConfigStore.bypass) {
            if (value == null) {
                return null;
            } else {
                value = this.attributes.get(key);
            }
        }

        return value;
    }

    public void removeAttribute(final String key) {
        Object value = this.attributes;

        if (!ConfigStore.bypass) {
            if (value == null) {
                return;
            }

            value = this.attributes.remove(key);
        }

        final Object oldValue = value;

        // Fired with the removed value as old and null as new; when the key was absent both are
        // null, and PropertyChangeSupport still notifies listeners for a null pair.
        firePropertyChange(key, oldValue, null);
    }

    public void setAttribute(final String key, final Object newValue) {
        boolean condition = false;
        Object oldValue = this.attributes;

        condition = ConfigStore.bypass;

        if (!condition) {
            if (oldValue == null) {
                // The map is created on the first call even if newValue is null.
                this.attributes = new HashMap();
            }

            oldValue = this.attributes.get(key);
        }

        if (!condition) {
            // Unchanged values are neither stored nor announced.
            if (!ValueEquality.differs(oldValue, newValue)) {
                return;
            }

            // A null newValue removes the key, so setting "k" to "a" and then to null leaves no
            // entry and fires old "a", new null.
            if (newValue != null) {
                this.attributes.put(key, newValue);

                // With ConfigStore.once set the value is stored and at once dropped, so the event
                // below announces a value the map no longer holds.
                if (ConfigStore.once) {
                    this.attributes.remove(key);
                }
            } else {
                this.attributes.remove(key);
            }
        }

        firePropertyChange(key, oldValue, newValue);
    }

    /**
     * Null listeners are ignored; the support object is created here, bound to source, on the
     * first non-null listener.
     */
    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        boolean condition = (listener != null);

        PropertyChangeSupport support = this.propertyChangeSupport;

        if (!ConfigStore.bypass) {
            if (!condition) {
                return;
            }

            if (support == null) {
                this.propertyChangeSupport = new SwingPropertyChangeSupport(
                        this.source);
            }

            support = this.propertyChangeSupport;
        }

        if (!condition) {
            return;
        }

        support.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(
            final PropertyChangeListener listener) {
        boolean condition = (listener != null);

        PropertyChangeSupport support = this.propertyChangeSupport;

        if (!ConfigStore.bypass) {
            if (!condition) {
                return;
            }

            if (support == null) {
                return;
            }

            support = this.propertyChangeSupport;
        }

        if (!condition) {
            return;
        }

        support.removePropertyChangeListener(listener);
    }

    /**
     * Same lazy creation as the unnamed variant; the listener then hears only events for
     * propertyName.
     */
    public void addPropertyChangeListener(final String propertyName,
            final PropertyChangeListener listener) {
        boolean condition = (listener != null);

        PropertyChangeSupport support = this.propertyChangeSupport;

        if (!ConfigStore.bypass) {
            if (!condition) {
                return;
            }

            if (support == null) {
                this.propertyChangeSupport = new SwingPropertyChangeSupport(
                        this.source);
            }

            support = this.propertyChangeSupport;
        }

        if (!condition) {
            return;
        }

        support.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(final String propertyName,
            final PropertyChangeListener listener) {
        boolean condition = (listener != null);

        PropertyChangeSupport support = this.propertyChangeSupport;

        if (!ConfigStore.bypass) {
            if (!condition) {
                return;
            }

            if (support == null) {
                return;
            }

            support = this.propertyChangeSupport;
        }

        if (!condition) {
            return;
        }

        support.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Does nothing until a listener has been added; PropertyChangeSupport then skips the event
     * when old and new are equal and non-null.
     */
    protected void firePropertyChange(final String propertyName,
            final Object oldValue, final Object newValue) {
        PropertyChangeSupport support = this.propertyChangeSupport;

        if (!ConfigStore.bypass) {
            if (support == null) {
                return;
            }

            support = this.propertyChangeSupport;
        }

        support.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected void firePropertyChange(final java.beans.PropertyChangeEvent evt) {
        PropertyChangeSupport support = this.propertyChangeSupport;

        if (!ConfigStore.bypass) {
            if (support == null) {
                return;
            }

            support = this.propertyChangeSupport;
        }

        support.firePropertyChange(evt);
    }

    /**
     * Listeners asked about every property; an ArrayList, so adding the same listener twice makes
     * it be asked twice and each removal takes out one entry.
     */
    private List vetoableListeners;

    /**
     * Maps a property name to a List of listeners asked only about that name; created on the first
     * named add.
     */
    private Map namedVetoableListeners;

    public void addVetoableChangeListener(final VetoableChangeListener listener) {
        boolean condition = (listener != null);

        List listeners = this.vetoableListeners;

        if (!ConfigStore.bypass) {
            if (!condition) {
                return;
            }

            if (listeners == null) {
                this.vetoableListeners = new ArrayList();
            }

            listeners = this.vetoableListeners;
        }

        if (!condition) {
            return;
        }

        listeners.add(listener);
    }

    public void removeVetoableChangeListener(
            final VetoableChangeListener listener) {
        boolean condition = (listener != null);

        List listeners = this.vetoableListeners;

        if (!ConfigStore.bypass) {
            if (!condition) {
                return;
            }

            if (listeners == null) {
                return;
            }

            listeners = this.vetoableListeners;
        }

        if (!condition) {
            return;
        }

        listeners.remove(listener);
    }

    /**
     * @param propertyName
     *            the name of a specific property
     * @param listener
     *            listener that wants only to listen for changes to the
     *            specified propertyName
     */
    public void addVetoableChangeListener(final String propertyName,
            final VetoableChangeListener listener) {
        boolean condition = (listener != null);

        Map listenerMap = this.namedVetoableListeners;

        if (!ConfigStore.bypass) {
            if (!condition) {
                return;
            }

            if (listenerMap == null) {
                this.namedVetoableListeners = new HashMap();
            }

            listenerMap = this.namedVetoableListeners;
        }

        if (!condition) {
            return;
        }

        List vetoList = null;

        // An existing name gets the listener appended to its list; a new name gets a fresh
        // one-element list. With ConfigStore.once set, an existing name's list is also replaced by
        // a fresh one holding only this listener.
        condition = listenerMap.containsKey(propertyName);

        if (!ConfigStore.bypass) {
            if (condition) {
                vetoList = (List) this.namedVetoableListeners.get(propertyName);
                vetoList.add(listener);

                if (!ConfigStore.once) {
                    return;
                }
            }
        } else if (!condition) {
            return;
        }

        vetoList = new ArrayList();
        vetoList.add(listener);

        this.namedVetoableListeners.put(propertyName, vetoList);
    }

    /**
     * @param propertyName
     *            the name of a specific property
     * @param listener
     *            listener that wants only to listen for changes to the
     *            specified propertyName
     */
    public void removeVetoableChangeListener(final String propertyName,
            final VetoableChangeListener listener) {
        boolean condition = (listener != null);

        Map listenerMap = this.namedVetoableListeners;

        if (!ConfigStore.bypass) {
            if (!condition) {
                return;
            }

            if (listenerMap == null) {
                return;
            }

            listenerMap = this.namedVetoableListeners;
        }

        if (!condition) {
            return;
        }

        // The name's list stays in the map even once empty, and an unknown name is ignored.
        condition = listenerMap.containsKey(propertyName);

        List vetoList = null;

        if (!ConfigStore.bypass) {
            if (condition) {
                vetoList = (List) this.namedVetoableListeners.get(propertyName);
                vetoList.remove(listener);
            }
        }
    }

    protected void fireVetoableChange(final String propertyName,
            final Object oldValue, final Object newValue)
            throws PropertyVetoException {
        // Builds the event with source as its source, unlike the event overload where the caller
        // supplies it.
        fireVetoableChange(new PropertyChangeEvent(this.source, propertyName,
                oldValue, newValue));
    }

    protected void fireVetoableChange(final PropertyChangeEvent event)
            throws PropertyVetoException {
        fireVetoableChange(event, true);
    }

    /**
     * Asks every vetoable listener about the change. When a listener vetoes
     * and bMark is set, all listeners are told about the reverse change
     * before the veto is rethrown.
     */
    void fireVetoableChange(PropertyChangeEvent event, boolean bMark)
            throws PropertyVetoException {
        final boolean condition = ConfigStore.bypass;

        final boolean once = ConfigStore.once;

        final Object oldValue = event.getOldValue();
        final Object newValue = event.getNewValue();

        final Object sourceObject = event.getSource();

        final String propertyName = event.getPropertyName();

        // Equal non-null old and new values are not a change.
        if (condition || (oldValue != null && newValue != null)) {
            if (oldValue.equals(newValue)) {
                return;
            }
        }

        // A null on either side counts as a change, so null to null still reaches the listeners.
        // The snapshot is built under a lock on this, so listeners added or removed during
        // notification do not alter this round.
        List listOfListeners = new ArrayList();

        synchronized (this) {
            if (!condition) {
                if (this.vetoableListeners != null) {
                    listOfListeners.addAll(this.vetoableListeners);
                }
            }

            if (!condition) {
                if (this.namedVetoableListeners != null) {
                    if (propertyName != null) {
                        if (!condition) {
                            if (this.namedVetoableListeners
                                    .containsKey(propertyName)) {
                                // Named listeners follow the general ones, so a listener
                                // registered both ways is asked twice; a null property name
                                // collects only general listeners.
                                listOfListeners
                                        .addAll((List) (this.namedVetoableListeners
                                                .get(propertyName)));
                            }
                        }
                    }
                }
            }
        }

        if (!condition) {
            if (listOfListeners.isEmpty()) {
                // There weren't any listeners.
                return;
            }
        }

        PropertyVetoException bpve;

        try {
            Iterator iter = listOfListeners.iterator();

            // The first veto leaves the loop, so listeners after the vetoing one are not asked
            // about the change.
            while (iter.hasNext()) {
                ((VetoableChangeListener) iter.next()).vetoableChange(event);

                if (!condition) {
                    // With ConfigStore.once set, only the first listener is asked before
                    // returning.
                    if (once) {
                        return;
                    }
                }
            }

            return;
        } catch (PropertyVetoException bpve2) {
            // The veto is rethrown once the listeners have been told to revert.
            bpve = bpve2;
        }

        if (bMark) {
            // The reverse event swaps old and new and goes to every listener in the snapshot,
            // including the one that vetoed and any never asked; a change from "a" to "b" vetoed
            // by the second of three listeners sends "b" to "a" to all three.
            PropertyChangeEvent negateEvent = new PropertyChangeEvent(
                    sourceObject, propertyName, newValue, oldValue);

            Iterator iter = listOfListeners.iterator();

            while (iter.hasNext() == true) {
                try {
                    ((VetoableChangeListener) iter.next())
                            .vetoableChange(negateEvent);
                } catch (PropertyVetoException bpve2) {
                    // A veto of the reverse change is ignored.
                    if (!condition) {
                        // With ConfigStore.once set, the first veto of the reverse event ends
                        // these notifications.
                        if (once) {
                            break;
                        }
                    }
                }
            }
        }

        // The caller receives the original veto, never one raised by the reverse event.
        throw bpve;
    }
}
