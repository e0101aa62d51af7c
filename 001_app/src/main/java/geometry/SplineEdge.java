package geometry;

import java.awt.geom.Point2D;

/**
 * Edge drawn as a smooth curve through its bends.
 */
public class SplineEdge extends BaseEdge {
    public SplineEdge() {
    }

    public SplineEdge(BaseEdge edge) {
        super(edge);
    }

    public BaseEdge createCopy(BaseEdge edge) {
        return new SplineEdge(edge);
    }

    protected byte computeOrientation(Point2D start, Point2D end) {
        return SideResolver.orientCurved(this, path, start, end);
    }
}
