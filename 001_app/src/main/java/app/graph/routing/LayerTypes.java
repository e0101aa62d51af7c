package app.graph.routing;

import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeMap;

/**
 * How much room a layer asks for around it.
 */
class LayerTypes {
    /** An empty layer: no gap to its neighbours. */
    static final Object FLUSH = "LayerTypes.FLUSH";
    /** A layer with real nodes: base spacing above and below. */
    static final Object PADDED = "LayerTypes.PADDED";
    /** A layer of dummies only. */
    static final Object PLAIN = "LayerTypes.PLAIN";

    static Object typeOf(Node layer, NodeMap kinds) {
        if (layer.firstCell() == null) {
            return FLUSH;
        }
        for (ListCell cell = layer.firstCell(); cell != null; cell = cell.next()) {
            if (kinds.get(cell.value()) != NodeKind.DUMMY) {
                return PADDED;
            }
        }
        return PLAIN;
    }
}
