package app.geom;

/**
 * Immutable line segment between two points.
 */
public class Segment {
    private final Point start;
    private final Point end;

    public Segment(Point start, Point end) {
        this.start = start;
        this.end = end;
    }

    public Point getStart() {
        return start;
    }

    public Point getEnd() {
        return end;
    }

    /**
     * Returns a common point of the two closed segments, or null when they are disjoint.
     */
    public static Point intersection(Segment a, Segment b) {
        double rx = a.end.x - a.start.x;
        double ry = a.end.y - a.start.y;
        double sx = b.end.x - b.start.x;
        double sy = b.end.y - b.start.y;
        double qx = b.start.x - a.start.x;
        double qy = b.start.y - a.start.y;
        double denom = rx * sy - ry * sx;
        if (denom == 0.0) {
            if (qx * ry - qy * rx != 0.0)
                return null;
            // collinear: the segments meet if one holds an end point of the other
            if (onSegment(a, b.start))
                return b.start;
            if (onSegment(a, b.end))
                return b.end;
            if (onSegment(b, a.start))
                return a.start;
            return null;
        }
        double t = (qx * sy - qy * sx) / denom;
        double u = (qx * ry - qy * rx) / denom;
        if (t < 0.0 || t > 1.0 || u < 0.0 || u > 1.0)
            return null;
        return new Point(a.start.x + t * rx, a.start.y + t * ry);
    }

    private static boolean onSegment(Segment s, Point p) {
        return p.x >= Math.min(s.start.x, s.end.x) && p.x <= Math.max(s.start.x, s.end.x)
                && p.y >= Math.min(s.start.y, s.end.y) && p.y <= Math.max(s.start.y, s.end.y);
    }

    public String toString() {
        return "Segment[" + start + "-" + end + "]";
    }
}
