/*
 * Checks the geometry primitives. It covers rotated rectangles (corners, bounds, turning,
 * recentering, containment, and overlap with boxes using a tolerance), axis-parallel rectangles
 * with boundaries that count as inside, and segment intersection, including parallel and collinear
 * cases.
 */
package app.geom;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GeometryTest {

    private static void assertPoint(double x, double y, Point p) {
        assertEquals(x, p.x, 1e-9);
        assertEquals(y, p.y, 1e-9);
    }

    @Test
    void rotatedRectangles() {
        RotatedRect r = new RotatedRect(0, 10, 4, 2);
        // The anchor (0,10) is the lower-left corner with up vector (0,-1), so the corners run
        // anchor, up the height to (0,8), then across to (4,8) and down to (4,10).
        Point[] corners = RotatedRect.getCorners(r);
        assertPoint(0, 10, corners[0]);
        assertPoint(0, 8, corners[1]);
        assertPoint(4, 8, corners[2]);
        assertPoint(4, 10, corners[3]);
        Rect bounds = r.getBounds();
        assertEquals("Rect[0.0,8.0,4.0,2.0]", bounds.toString());

        // Setting the angle it already reports must keep the up vector at (0,-1).
        r.setAngle(r.getAngle());
        assertEquals(0.0, r.getUpX(), 1e-12);
        assertEquals(-1.0, r.getUpY(), 1e-12);

        // Turned a quarter clockwise the height runs along +x and the width along +y.
        r.setAngle(Math.PI / 2);
        bounds = r.getBounds();
        // The anchor stays at (0,10), so after the turn the bounds start there and are 2 wide and
        // 4 high.
        assertEquals(0, bounds.x, 1e-9);
        assertEquals(10, bounds.y, 1e-9);
        assertEquals(2, bounds.width, 1e-9);
        assertEquals(4, bounds.height, 1e-9);
        // Recentering moves the 2-by-4 bounds to span x -1..1 and y -2..2.
        r.setCenter(0, 0);
        bounds = r.getBounds();
        assertEquals(-1, bounds.x, 1e-9);
        assertEquals(-2, bounds.y, 1e-9);

        assertTrue(RotatedRect.contains(r, new Point(0.5, 1.5), 0.001));
        assertFalse(RotatedRect.contains(r, new Point(1.5, 0), 0.001));
        // The box from x=1 only touches the rectangle's right edge at x=1 and still counts as
        // intersecting; starting at x=1.5 it misses.
        assertTrue(RotatedRect.intersects(r, new Rect(1, -5, 3, 3), 0.001));
        assertTrue(RotatedRect.intersects(r, new Rect(-10, -10, 20, 20), 0.001));
        assertFalse(RotatedRect.intersects(r, new Rect(1.5, -5, 3, 3), 0.001));
    }

    @Test
    void diagonalRectangleIsSeparatedAlongItsOwnAxis() {
        // A diamond around (0,0) and a box near its corner that only its own axes separate.
        RotatedRect diamond = new RotatedRect(0, 0, 2, 2);
        diamond.setAngle(Math.PI / 4);
        diamond.setCenter(0, 0);
        Rect bounds = diamond.getBounds();
        // A 2-by-2 square turned 45° reaches √2 from its center along each axis.
        assertEquals(-Math.sqrt(2), bounds.x, 1e-9);
        // The diamond's edge is x+y = √2 ≈ 1.414. The corner (0.9,0.9) sums to 1.8 and lies
        // outside, while (0.6,0.6) sums to 1.2 and lies inside, even though both boxes overlap the
        // diamond's bounds.
        assertFalse(RotatedRect.intersects(diamond, new Rect(0.9, 0.9, 1, 1), 0.001));
        assertTrue(RotatedRect.intersects(diamond, new Rect(0.6, 0.6, 1, 1), 0.001));
    }

    @Test
    void rectanglesAndSegments() {
        Rect a = new Rect(0, 0, 10, 10);
        // Points on the boundary count as contained, and rectangles that only share a corner count
        // as intersecting.
        assertTrue(a.contains(new Point(10, 5)));
        assertFalse(a.contains(new Point(10.5, 5)));
        assertTrue(Rect.intersects(a, new Rect(10, 10, 1, 1)));
        assertFalse(Rect.intersects(a, new Rect(10.1, 0, 1, 1)));

        Segment s = new Segment(new Point(0, 0), new Point(10, 10));
        // The diagonals cross at (5,5).
        assertPoint(5, 5, Segment.intersection(s, new Segment(new Point(0, 10), new Point(10, 0))));
        // Both segments have slope 1 and do not meet, so the result is null.
        assertNull(Segment.intersection(s, new Segment(new Point(1, 0), new Point(11, 10))));
        assertNull(Segment.intersection(s, new Segment(new Point(6, 0), new Point(10, 4))));
        // Collinear segments that share only the endpoint (10,10) return that point; with a gap
        // they return null.
        assertPoint(10, 10, Segment.intersection(s, new Segment(new Point(10, 10), new Point(20, 20))));
        assertNull(Segment.intersection(s, new Segment(new Point(11, 11), new Point(20, 20))));
    }
}
