package app.chart.label;

import app.graph.Edge;
import app.graph.DataProvider;

/**
 * A port constraint: the sides of a node where an edge may end, and whether the constraint is
 * strong. Side bits: north 1, south 2, east 4, west 8; 0 allows any side.
 */
public class PortConstraintFactory {
    private final byte side;
    private final boolean strong;

    private PortConstraintFactory(byte side, boolean strong) {
        this.side = side;
        this.strong = strong;
    }

    /** A weak constraint. */
    public static PortConstraintFactory create(byte side) {
        return new PortConstraintFactory(side, false);
    }

    public static PortConstraintFactory create(byte side, boolean strong) {
        return new PortConstraintFactory(side, strong);
    }

    /** The target constraint that the graph holds for e, or null. */
    public static PortConstraintFactory getTargetSides(LayoutContext g, Edge e) {
        DataProvider constraints = g.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
        return constraints == null ? null : (PortConstraintFactory) constraints.get(e);
    }

    public byte getSide() {
        return side;
    }

    public boolean isStrong() {
        return strong;
    }

    public boolean isAny() {
        return side == 0;
    }

    public boolean isNorth() {
        return (side & 1) != 0;
    }

    public boolean isSouth() {
        return (side & 2) != 0;
    }

    public boolean isEast() {
        return (side & 4) != 0;
    }

    public boolean isWest() {
        return (side & 8) != 0;
    }
}
