/*
 * Stores the position of one bend together with the edge drawing that created it, as addBend does.
 */
package geometry;

/**
 * A bend of an edge drawing.
 */
public class Bend {
    private final BaseEdge edge;
    private double x;
    private double y;

    public Bend(BaseEdge edge, double x, double y) {
        this.edge = edge;
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
