package geometry;

import app.geom.Point;
import app.geom.Rect;
import app.geom.RotatedRect;
import app.geom.Segment;

/**
 * Package-private distance helper methods for points, segments, rectangles
 * and rotated rectangles.
 *
 * <p>Touching or overlapping shapes have distance {@code 0}.</p>
 */
class Distances {
    private static final double EPSILON = 0.001;

    private Distances() {}

    /**
     * Reports whether the rotated rectangle's direction is exactly one of the
     * four axis directions.
     *
     * @param rectangle rectangle to inspect
     * @return whether the rectangle can be treated as axis-aligned bounds
     */
    private static boolean isAxisAligned(RotatedRect rectangle) {
        // Exact comparisons only; a direction that is off by rounding goes down the polygon path.
        return rectangle.getUpX() == 0.0 && rectangle.getUpY() == -1.0
                || rectangle.getUpX() == 0.0 && rectangle.getUpY() == 1.0
                || rectangle.getUpX() == -1.0 && rectangle.getUpY() == 0.0
                || rectangle.getUpX() == 1.0 && rectangle.getUpY() == 0.0;
    }

    /**
     * Converts an axis-aligned rotated rectangle to plain bounds for distance
     * queries.
     *
     * @param rectangle rectangle to convert
     * @return bounds, or {@code null} when the rectangle is not axis-aligned
     */
    private static Rect toBounds(RotatedRect rectangle) {
        if (rectangle.getUpX() == 0.0 && rectangle.getUpY() == -1.0)
            return new Rect(rectangle.getAnchorX(), rectangle.getAnchorY() - rectangle.getHeight(),
                    rectangle.getWidth(), rectangle.getHeight());
        if (rectangle.getUpX() == 0.0 && rectangle.getUpY() == 1.0)
            return new Rect(rectangle.getAnchorX() - rectangle.getWidth(), rectangle.getAnchorY(),
                    rectangle.getWidth(), rectangle.getHeight());
        // For horizontal directions, width and height trade places in the bounds.
        if (rectangle.getUpX() == 1.0 && rectangle.getUpY() == 0.0)
            return new Rect(rectangle.getAnchorX(), rectangle.getAnchorY(),
                    rectangle.getHeight(), rectangle.getWidth());
        if (rectangle.getUpX() == -1.0 && rectangle.getUpY() == 0.0)
            return new Rect(rectangle.getAnchorX() - rectangle.getHeight(), rectangle.getAnchorY() - rectangle.getWidth(),
                    rectangle.getHeight(), rectangle.getWidth());
        // Unreachable from the callers here, since they check isAxisAligned first.
        return null;
    }

    /**
     * Computes the distance between a rectangle and a rotated rectangle.
     *
     * @param rectangle axis-aligned rectangle
     * @param rotatedRectangle rotated rectangle to measure against
     * @return non-negative distance
     */
    static double distance(Rect rectangle, RotatedRect rotatedRectangle) {
        // Exact axis directions take the plain-rectangle path, which needs neither a tolerance nor
        // a corner loop.
        if (isAxisAligned(rotatedRectangle))
            return distance(rectangle, toBounds(rotatedRectangle));
        // Containment of one shape inside the other has no edge crossings, so the edge-only search
        // below would miss it; this test has to come first.
        if (RotatedRect.intersects(rotatedRectangle, rectangle, EPSILON))
            return 0.0;
        // Once the shapes are known to be apart, the nearest pair always lies on their boundaries.
        return distanceToPolygon(rectangle, RotatedRect.getCorners(rotatedRectangle));
    }

    /**
     * Computes the distance between two rectangles.
     *
     * <p>Intersecting rectangles return zero.</p>
     *
     * @param first first rectangle to measure from
     * @param second second rectangle to measure against
     * @return non-negative distance
     */
    static double distance(Rect first, Rect second) {
        if (Rect.intersects(first, second))
            return 0.0;
        double dy = gapAlong(first, second, false);
        double dx = gapAlong(first, second, true);
        // One gap is 0 when the intervals overlap on that axis, giving a straight edge gap; when
        // both are nonzero, this is the corner-to-corner distance. For example, gaps of 3 and 4
        // give 5.
        return Math.sqrt(dy * dy + dx * dx);
    }

    /**
     * Finds the interval gap between two rectangles along one axis.
     *
     * @param a first rectangle
     * @param b second rectangle
     * @param xAxis whether to inspect the x-axis interval instead of the y-axis interval
     * @return interval gap, or {@code 0} when intervals overlap
     */
    private static double gapAlong(Rect a, Rect b, boolean xAxis) {
        return intervalGap(xAxis ? a.getX() : a.getY(), xAxis ? a.getX() + a.getWidth() : a.getY() + a.getHeight(),
                xAxis ? b.getX() : b.getY(), xAxis ? b.getX() + b.getWidth() : b.getY() + b.getHeight());
    }

    /**
     * Finds the gap between two one-dimensional intervals.
     *
     * @param as first interval start
     * @param ae first interval end
     * @param bs second interval start
     * @param be second interval end
     * @return interval gap (negative when the second interval lies before the first),
     *         or {@code 0} when the intervals overlap
     */
    private static double intervalGap(double as, double ae, double bs, double be) {
        // The sign tells which side the gap is on; it does not matter to callers, who square the
        // result.
        if (be < as)
            return be - as;
        if (ae < bs)
            return bs - ae;
        return 0.0;
    }

    /**
     * Computes the shortest distance between two segments.
     *
     * <p>Intersecting segments return zero.</p>
     *
     * @param first first segment
     * @param second second segment
     * @return non-negative segment-to-segment distance
     */
    static double segmentDistance(Segment first, Segment second) {
        // A crossing makes all four endpoint distances larger than zero, so it is checked
        // separately.
        if (Segment.intersection(first, second) != null)
            return 0.0;
        // Disjoint segments always have their closest pair at an endpoint of one of them, so four
        // point-segment distances are enough.
        return Math.min(Math.min(Math.min(pointSegmentDistance(first, second.getStart()), pointSegmentDistance(first, second.getEnd())), pointSegmentDistance(second, first.getStart())), pointSegmentDistance(second, first.getEnd()));
    }

    /**
     * Computes the minimum distance between the edges of a rectangle and the
     * edges of a polygon.
     *
     * @param bounds rectangle whose four sides are measured
     * @param vertices polygon vertices
     * @return minimum edge distance, or {@code Double.MAX_VALUE} when no vertices are supplied
     */
    private static double distanceToPolygon(Rect bounds, Point[] vertices) {
        Point a = bounds.getLocation();
        // Corners run a, b, c, d around the box, and the edges are the left, right, and the two
        // horizontal sides.
        Point b = new Point(a.x, a.y + bounds.getHeight());
        Point c = new Point(b.x + bounds.getWidth(), b.y);
        Point d = new Point(c.x, a.y);
        Segment[] aabbEdges = {new Segment(a, b), new Segment(d, c),
                               new Segment(a, d), new Segment(b, c)};

        double min = Double.MAX_VALUE;
        for (int i = 0; i < vertices.length; i++) {
            // The modulo closes the polygon by joining the last vertex back to the first.
            Segment edge = new Segment(vertices[i], vertices[(i + 1) % vertices.length]);
            for (Segment boxEdge : aabbEdges)
                min = Math.min(min, segmentDistance(edge, boxEdge));
        }
        return min;
    }

    /**
     * Computes the distance from a point to a rotated rectangle.
     *
     * @param rectangle rectangle to measure against
     * @param point point to measure from
     * @return non-negative distance; {@code 0} when the rectangle contains the point
     */
    static double distanceToPoint(RotatedRect rectangle, Point point) {
        if (isAxisAligned(rectangle))
            return distanceToPoint(toBounds(rectangle), point);
        // An inside point would otherwise get its distance to the nearest edge instead of 0.
        if (RotatedRect.contains(rectangle, point, EPSILON))
            return 0.0;
        Point[] corners = RotatedRect.getCorners(rectangle);
        double best = Double.MAX_VALUE;
        for (int i = 0; i < corners.length; i++) {
            Segment edge = new Segment(corners[i], corners[(i + 1) % corners.length]);
            best = Math.min(best, pointSegmentDistance(edge, point));
        }
        return best;
    }

    /**
     * Computes the distance from a point to a rectangle.
     *
     * @param rectangle rectangle to measure against
     * @param point point to measure from
     * @return non-negative distance; {@code 0} when the rectangle contains the point
     */
    private static double distanceToPoint(Rect rectangle, Point point) {
        // Only outside points reach the edge search below; the four edges together cover the whole
        // boundary.
        if (rectangle.contains(point))
            return 0.0;
        Point a = rectangle.getLocation();
        Point b = new Point(a.x, a.y + rectangle.getHeight());
        Point c = new Point(b.x + rectangle.getWidth(), b.y);
        Point d = new Point(c.x, a.y);
        double best = Double.MAX_VALUE;
        best = Math.min(best, pointSegmentDistance(new Segment(a, b), point));
        best = Math.min(best, pointSegmentDistance(new Segment(d, c), point));
        best = Math.min(best, pointSegmentDistance(new Segment(a, d), point));
        best = Math.min(best, pointSegmentDistance(new Segment(b, c), point));
        return best;
    }

    /**
     * Computes the distance from a point to a closed segment.
     *
     * @param segment segment to measure against
     * @param point point to measure from
     * @return non-negative point-segment distance
     */
    static double pointSegmentDistance(Segment segment, Point point) {
        double x1 = segment.getStart().x;
        double x2 = segment.getEnd().x;
        double y1 = segment.getStart().y;
        double y2 = segment.getEnd().y;
        double px = point.getX();
        double py = point.getY();

        double dx = x2 - x1;
        double dy = y2 - y1;
        double relX = px - x1;
        double relY = py - y1;
        // If dot is not positive, the point lies at or before the start, and projection 0 leaves
        // the squared distance to the start point.
        double projection = 0.0;
        double dot = relX * dx + relY * dy;
        // Beyond the start point: measure relative to the end point instead
        if (dot > 0.0) {
            relX = dx - relX;
            relY = dy - relY;
            dot = relX * dx + relY * dy;
            // When the point lies beyond the end, projection stays 0 and the distance is measured
            // to the end point itself.
            if (dot <= 0.0)
                projection = 0.0;
            else
                projection = dot * dot / (dx * dx + dy * dy);
        }
        double distanceSquared = relX * relX + relY * relY - projection;
        // Rounding in the subtraction can drive a near-zero result slightly negative, and
        // Math.sqrt would then return NaN.
        if (distanceSquared < 0.0)
            return 0.0;
        return Math.sqrt(distanceSquared);
    }
}
