/*
 * Checks an observable bean's change and veto events and a weakly held observer list. The bean
 * must skip events for unchanged values. When a listener vetoes, the bean must tell listeners of
 * the reverting change and rethrow the same exception. The list must report each real addition and
 * removal, and it must drop items once nothing else refers to them.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class ObserversTest {

    @Test
    void beanTellsChangesAndRevertsVetoes() {
        ObservableBean bean = new ObservableBean(this);
        final List events = new ArrayList();
        bean.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                events.add(e.getPropertyName() + ":" + e.getOldValue() + ">" + e.getNewValue());
            }
        });
        bean.setAttribute("k", "v");
        // Setting the same value again fires nothing, so only two events are recorded: the set and
        // the removal.
        bean.setAttribute("k", "v");
        assertEquals("v", bean.getAttribute("k"));
        bean.removeAttribute("k");
        assertEquals(2, events.size());
        assertEquals("k:null>v", events.get(0));
        assertEquals("k:v>null", events.get(1));

        final List seen = new ArrayList();
        bean.addVetoableChangeListener(new VetoableChangeListener() {
            public void vetoableChange(PropertyChangeEvent e) {
                seen.add(e.getOldValue() + ">" + e.getNewValue());
            }
        });
        final PropertyVetoException no = new PropertyVetoException("no", null);
        bean.addVetoableChangeListener("x", new VetoableChangeListener() {
            public void vetoableChange(PropertyChangeEvent e) throws PropertyVetoException {
                if ("2".equals(e.getNewValue()))
                    throw no;
            }
        });
        try {
            // The general listener sees 1>2 first, and then the listener for x vetoes. The bean
            // then sends the revert 2>1 to the listeners and rethrows the veto object itself.
            bean.fireVetoableChange("x", "1", "2");
            fail();
        } catch (PropertyVetoException e) {
            assertSame(no, e);
        }
        assertEquals(2, seen.size());
        assertEquals("1>2", seen.get(0));
        assertEquals("2>1", seen.get(1));
    }

    @Test
    void weakListTellsAdditionsAndDropsCollectedNodes() throws InterruptedException {
        WeakObserverList list = new WeakObserverList(this);
        final List events = new ArrayList();
        list.addListener(new ObserverNode.Listener() {
            public void onAdded(ObserverNode.ObserverEvent e) {
                events.add("+" + e.getNode());
            }

            public void onRemoved(ObserverNode.ObserverEvent e) {
                events.add("-" + e.getNode());
            }
        });
        // The events show these items as a and b, their names.
        ObserverNode a = new ConfigStore("a", null);
        ObserverNode b = new ConfigStore("b", null);
        list.addItem(a);
        list.addItem(b);
        // Adding a again is ignored and fires no second event.
        list.addItem(a);
        list.removeItem(a);
        assertEquals(List.of("+a", "+b", "-a"), events);
        assertEquals(Collections.singletonList(b), list.getItems());

        b = null;
        // Garbage collection can only be requested, so the loop asks up to 50 times, sleeping
        // about half a second in all, until the list has dropped b.
        for (int i = 0; i < 50 && !list.getItems().isEmpty(); i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertTrue(list.getItems().isEmpty());
    }
}
