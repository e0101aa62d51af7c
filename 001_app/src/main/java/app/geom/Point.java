/*
 * Immutable plane point that compares coordinates exactly; its hash mixes the bit patterns of both
 * coordinates.
 */
package app.geom;

/**
 * Immutable point in the plane.
 */
public final class Point {
    public static final Point ORIGIN = new Point(0, 0);

    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Point))
            return false;
        Point p = (Point) o;
        return p.x == x && p.y == y;
    }

    public int hashCode() {
        // Weights the x bits by 31, adds the y bits, then folds the 64-bit sum into an int by
        // XORing its high and low halves.
        long bits = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y);
        return (int) (bits ^ (bits >>> 32));
    }

    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
