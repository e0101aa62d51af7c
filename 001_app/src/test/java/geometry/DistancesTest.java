/*
 * Tests distance functions between axis-aligned rectangles, segments, points and rotated
 * rectangles. Touching or crossing shapes measure exactly zero, and separated shapes measure their
 * shortest gap.
 */
package geometry;

import static org.junit.jupiter.api.Assertions.*;

import app.geom.Point;
import app.geom.Rect;
import app.geom.RotatedRect;
import app.geom.Segment;
import org.junit.jupiter.api.Test;

class DistancesTest {

    @Test
    void rectanglesSegmentsAndPoints() {
        // The gap is 3 in x (10 to 13) and 4 in y (10 to 14), so the corner distance is 5; the
        // next rectangle starts at x 10 and touches.
        assertEquals(5.0, Distances.distance(new Rect(0, 0, 10, 10), new Rect(13, 14, 5, 5)), 1e-9);
        assertEquals(0.0, Distances.distance(new Rect(0, 0, 10, 10), new Rect(10, 3, 5, 5)));
        Segment base = new Segment(new Point(0, 0), new Point(10, 0));
        assertEquals(0.0, Distances.segmentDistance(base, new Segment(new Point(5, -1), new Point(5, 1))));
        // The nearest points are (10, 0) and (12, 0); below, (13, 4) lies past the end, giving the
        // square root of 3² + 4², which is 5.
        assertEquals(2.0, Distances.segmentDistance(base, new Segment(new Point(12, 0), new Point(12, 5))), 1e-9);
        assertEquals(3.0, Distances.pointSegmentDistance(base, new Point(5, 3)), 1e-9);
        assertEquals(5.0, Distances.pointSegmentDistance(base, new Point(13, 4)), 1e-9);
    }

    @Test
    void rotatedRectanglesInEveryAxisDirection() {
        // Anchor (10,10), width 4, height 2; the box for each up vector.
        double[][] ups = {{0, -1}, {0, 1}, {1, 0}, {-1, 0}};
        double[][] boxes = {{10, 8, 4, 2}, {6, 10, 4, 2}, {10, 10, 2, 4}, {8, 6, 2, 4}};
        for (int i = 0; i < ups.length; i++) {
            RotatedRect r = new RotatedRect(10, 10, 4, 2, ups[i][0], ups[i][1]);
            double[] b = boxes[i];
            // Each box center lies inside. A point 1 right of the box's right edge is 1 away, and
            // so is a 2 by 2 rectangle starting there.
            assertEquals(0.0, Distances.distanceToPoint(r, new Point(b[0] + b[2] / 2, b[1] + b[3] / 2)), "up " + i);
            assertEquals(1.0, Distances.distanceToPoint(r, new Point(b[0] + b[2] + 1, b[1] + b[3] / 2)), 1e-9, "up " + i);
            assertEquals(1.0, Distances.distance(new Rect(b[0] + b[2] + 1, b[1], 2, 2), r), 1e-9, "up " + i);
        }
        // Off the axes the polygon path measures the same shape.
        RotatedRect tilted = new RotatedRect(10, 10, 4, 2, -1, 1e-12);
        // An up vector just off (−1, 0) should give that case's box, x 8 to 10 and y 6 to 10, so a
        // Rect at x 11 is 1 away and (9, 7) is inside.
        assertEquals(1.0, Distances.distance(new Rect(11, 6, 2, 2), tilted), 1e-6);
        assertEquals(0.0, Distances.distanceToPoint(tilted, new Point(9, 7)));
    }
}
