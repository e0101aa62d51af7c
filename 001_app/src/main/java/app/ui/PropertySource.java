/*
 * Declares how bound and vetoable property change listeners are added and removed, either for
 * every property or for one named property, with each add method paired with a remove method that
 * takes the same arguments.
 */
package app.ui;

import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;

/**
 * Registration of bound and vetoable property listeners, for all properties or one name.
 */
public interface PropertySource {
    void addPropertyChangeListener(PropertyChangeListener l);

    void removePropertyChangeListener(PropertyChangeListener l);

    void addPropertyChangeListener(String name, PropertyChangeListener l);

    void removePropertyChangeListener(String name, PropertyChangeListener l);

    void addVetoableChangeListener(VetoableChangeListener l);

    void removeVetoableChangeListener(VetoableChangeListener l);

    void addVetoableChangeListener(String name, VetoableChangeListener l);

    void removeVetoableChangeListener(String name, VetoableChangeListener l);
}
