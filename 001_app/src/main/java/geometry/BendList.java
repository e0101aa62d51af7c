package geometry;

import app.graph.NameList;

/**
 * The bends of an edge drawing, in path order.
 */
public class BendList extends NameList {
    public Handle firstBend() {
        return (Handle) first();
    }
}
