package app.geom;

/**
 * Immutable axis-aligned rectangle; (x, y) is its upper-left corner.
 */
public class Rect extends Size {
    public final double x;
    public final double y;

    public Rect(double x, double y, double width, double height) {
        super(width, height);
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public Point getLocation() {
        return new Point(x, y);
    }

    /** Closed test: points on the border are contained. */
    public boolean contains(Point p) {
        return p.x >= x && p.x <= x + width && p.y >= y && p.y <= y + height;
    }

    /** Touching rectangles intersect. */
    public static boolean intersects(Rect a, Rect b) {
        return a.x <= b.x + b.width && b.x <= a.x + a.width
                && a.y <= b.y + b.height && b.y <= a.y + a.height;
    }

    public String toString() {
        return "Rect[" + x + "," + y + "," + width + "," + height + "]";
    }
}
