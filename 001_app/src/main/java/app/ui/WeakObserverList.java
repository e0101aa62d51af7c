/*
 * Holds ObserverNodes through weak references, so being listed here does not keep a node alive,
 * and tells its listeners when nodes are added or removed. Nodes are matched by reference both
 * when checking for duplicates and when removing. References cleared by the garbage collector are
 * pruned lazily by getItems and visit. Listeners are held strongly and receive an ObserverEvent
 * whose source is the object given to the constructor, and each notification works on a copy of
 * the listener list.
 */
package app.ui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class WeakObserverList {
    /**
     * WeakReferences to ObserverNodes, in registration order.
     */
    private List items;
    /**
     * Strongly held ObserverNode.Listener objects.
     */
    private List listeners;
    private Object source;

    /**
     * Callback used by visit for each live node.
     */
    interface ItemVisitor {
        void accept(ObserverNode observerNode);
    }

    public WeakObserverList(Object source) {
        this(source, 0);
    }

    /**
     * The int is the initial capacity of the reference list.
     */
    public WeakObserverList(Object source, int i) {
        this.items = new ArrayList(i);
        this.listeners = new ArrayList();
        this.source = source;
    }

    public ObserverNode addItem(ObserverNode item) {
        // With altPath false, a null item is returned without registering or notifying; otherwise
        // the linear scan below makes each add cost time in proportion to the list's length.
        if (!ConfigStore.altPath && item != null) {
            Iterator iter = this.items.iterator();
            while (iter.hasNext()) {
                if (((WeakReference) iter.next()).get() == item) {
                    // already registered
                    return item;
                }
            }
            // Listeners are told only about a genuinely new registration.
            this.items.add(new WeakReference(item));
            notifyAdded(item);
            return item;
        }
        return item;
    }

    public void removeItem(ObserverNode item) {
        if (item != null) {
            Iterator iter = this.items.iterator();
            while (iter.hasNext()) {
                // Only the first reference to the same object is removed and reported; cleared
                // references never match, because get returns null.
                if (((WeakReference) iter.next()).get() == item) {
                    iter.remove();
                    notifyRemoved(item);
                    return;
                }
            }
        }
    }

    // Returns the still reachable items, dropping cleared references.
    public List getItems() {
        boolean altPath = ConfigStore.altPath;
        boolean earlyExit = ConfigStore.earlyExit;
        ArrayList result = new ArrayList(this.items.size());
        Iterator iter = this.items.iterator();
        while (true) {
            if (iter.hasNext()) {
                Object item = ((WeakReference) iter.next()).get();
                if (!altPath) {
                    // A cleared reference is removed from the backing list through the iterator,
                    // so the list shrinks as nodes are collected.
                    if (item == null) {
                        iter.remove();
                        if (earlyExit) {
                            result.add(item);
                        }
                    } else {
                        result.add(item);
                    }
                }
                if (!earlyExit) {
                    continue;
                }
            }
            if (!altPath) {
                // Returns once the iterator is exhausted; the result is a new list, so callers may
                // change it without touching the stored references.
                return result;
            }
        }
    }

    public void addListener(ObserverNode.Listener l) {
        this.listeners.add(l);
    }

    public void removeListener(ObserverNode.Listener l) {
        this.listeners.remove(l);
    }

    void visit(ItemVisitor visitor) {
        boolean altPath = ConfigStore.altPath;
        boolean earlyExit = ConfigStore.earlyExit;
        // Live nodes are copied before any callback runs, so a visitor can add or remove items
        // without disturbing the iteration.
        List copy = new ArrayList(this.items.size());
        Iterator iter = this.items.iterator();
        while (true) {
            if (iter.hasNext()) {
                ObserverNode node = (ObserverNode) ((WeakReference) iter.next()).get();
                if (!altPath) {
                    if (node != null) {
                        copy.add(node);
                        if (earlyExit) {
                            iter.remove();
                        }
                    } else {
                        iter.remove();
                    }
                }
                if (!earlyExit) {
                    continue;
                }
            }
            if (!altPath) {
                break;
            }
        }
        for (int i = 0; i < copy.size(); i++) {
            visitor.accept((ObserverNode) copy.get(i));
            if (earlyExit) {
                return;
            }
        }
    }

    private void notifyAdded(ObserverNode node) {
        // With altPath false and no listeners, no event object is built.
        int count = this.listeners.isEmpty() ? 1 : 0;
        if (!ConfigStore.altPath) {
            if (count != 0) {
                return;
            }
            count = this.listeners.size();
        }
        ObserverNode.Listener[] la = new ObserverNode.Listener[count];
        // Listeners are copied into an array, so one that removes itself while handling the event
        // does not break the loop.
        this.listeners.toArray(la);
        ObserverNode.ObserverEvent event = new ObserverNode.ObserverEvent(this.source, node);
        for (int i = 0; i < la.length; i++) {
            la[i].onAdded(event);
            if (ConfigStore.earlyExit) {
                return;
            }
        }
    }

    private void notifyRemoved(ObserverNode node) {
        int count = this.listeners.isEmpty() ? 1 : 0;
        if (!ConfigStore.altPath) {
            if (count != 0) {
                return;
            }
            count = this.listeners.size();
        }
        ObserverNode.Listener[] la = new ObserverNode.Listener[count];
        this.listeners.toArray(la);
        // The event carries the list's source and the node that was removed.
        ObserverNode.ObserverEvent event = new ObserverNode.ObserverEvent(this.source, node);
        for (int i = 0; i < la.length; i++) {
            la[i].onRemoved(event);
            if (ConfigStore.earlyExit) {
                return;
            }
        }
    }
}
