package app.ui;

import java.util.EventObject;

/**
 * A node that observer lists hold and conditions test.
 */
public interface ObserverNode {

    /** Told when nodes are added to or removed from a list. */
    interface Listener {
        void onAdded(ObserverEvent e);

        void onRemoved(ObserverEvent e);
    }

    class ObserverEvent extends EventObject {
        private final ObserverNode node;

        public ObserverEvent(Object source, ObserverNode node) {
            super(source);
            this.node = node;
        }

        public ObserverNode getNode() {
            return node;
        }
    }
}
