package geometry;

import app.graph.CellList;

/**
 * The bends of an edge drawing, in path order.
 */
public class BendList extends CellList {
    public Bend firstBend() {
        return (Bend) first();
    }
}
