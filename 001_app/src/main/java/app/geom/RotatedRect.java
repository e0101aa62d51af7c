package app.geom;

/**
 * Rectangle of a given width and height turned by its up vector. The anchor is the lower-left
 * corner; the height runs along the up vector and the width along (-upY, upX). The default up
 * vector (0, -1) gives an axis-aligned rectangle.
 */
public class RotatedRect {
    private double anchorX;
    private double anchorY;
    private final double width;
    private final double height;
    private double upX;
    private double upY;

    public RotatedRect(double anchorX, double anchorY, double width, double height) {
        this(anchorX, anchorY, width, height, 0, -1);
    }

    public RotatedRect(double anchorX, double anchorY, double width, double height, double upX, double upY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.width = width;
        this.height = height;
        this.upX = upX;
        this.upY = upY;
    }

    public RotatedRect(Point anchor, Size size) {
        this(anchor.x, anchor.y, size.getWidth(), size.getHeight());
    }

    public double getAnchorX() {
        return anchorX;
    }

    public double getAnchorY() {
        return anchorY;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getUpX() {
        return upX;
    }

    public double getUpY() {
        return upY;
    }

    /** Angle of the up vector, clockwise from (0, -1). */
    public double getAngle() {
        return Math.atan2(upX, -upY);
    }

    /** Turns the up vector to the given angle; the anchor stays. */
    public void setAngle(double angle) {
        upX = Math.sin(angle);
        upY = -Math.cos(angle);
    }

    /** Moves the rectangle so that its center lies at (cx, cy). */
    public void setCenter(double cx, double cy) {
        anchorX = cx - height / 2 * upX + width / 2 * upY;
        anchorY = cy - height / 2 * upY - width / 2 * upX;
    }

    /** The smallest axis-aligned rectangle holding this one. */
    public Rect getBounds() {
        Point[] corners = getCorners(this);
        double minX = corners[0].x, minY = corners[0].y, maxX = minX, maxY = minY;
        for (int i = 1; i < corners.length; i++) {
            minX = Math.min(minX, corners[i].x);
            minY = Math.min(minY, corners[i].y);
            maxX = Math.max(maxX, corners[i].x);
            maxY = Math.max(maxY, corners[i].y);
        }
        return new Rect(minX, minY, maxX - minX, maxY - minY);
    }

    /** The corners in order: anchor, anchor + height, then across the width. */
    public static Point[] getCorners(RotatedRect r) {
        double hx = r.height * r.upX, hy = r.height * r.upY;
        double wx = -r.width * r.upY, wy = r.width * r.upX;
        return new Point[]{new Point(r.anchorX, r.anchorY), new Point(r.anchorX + hx, r.anchorY + hy),
                new Point(r.anchorX + hx + wx, r.anchorY + hy + wy), new Point(r.anchorX + wx, r.anchorY + wy)};
    }

    public static boolean contains(RotatedRect r, Point p, double eps) {
        double dx = p.x - r.anchorX, dy = p.y - r.anchorY;
        double alongUp = dx * r.upX + dy * r.upY;
        double alongWidth = -dx * r.upY + dy * r.upX;
        return alongUp >= -eps && alongUp <= r.height + eps && alongWidth >= -eps && alongWidth <= r.width + eps;
    }

    /** Separating-axis test; shapes closer than eps, or one inside the other, intersect. */
    public static boolean intersects(RotatedRect r, Rect rect, double eps) {
        Point[] a = getCorners(r);
        Point[] b = {new Point(rect.x, rect.y), new Point(rect.x + rect.width, rect.y),
                new Point(rect.x + rect.width, rect.y + rect.height), new Point(rect.x, rect.y + rect.height)};
        double[][] axes = {{1, 0}, {0, 1}, {r.upX, r.upY}, {-r.upY, r.upX}};
        for (int i = 0; i < axes.length; i++) {
            double minA = Double.MAX_VALUE, maxA = -Double.MAX_VALUE, minB = Double.MAX_VALUE, maxB = -Double.MAX_VALUE;
            for (int j = 0; j < 4; j++) {
                double pa = a[j].x * axes[i][0] + a[j].y * axes[i][1];
                double pb = b[j].x * axes[i][0] + b[j].y * axes[i][1];
                minA = Math.min(minA, pa);
                maxA = Math.max(maxA, pa);
                minB = Math.min(minB, pb);
                maxB = Math.max(maxB, pb);
            }
            if (minB > maxA + eps || minA > maxB + eps)
                return false;
        }
        return true;
    }

    public String toString() {
        return "RotatedRect[anchor=(" + anchorX + "," + anchorY + "), size=" + width + "x" + height
                + ", up=(" + upX + "," + upY + ")]";
    }
}
