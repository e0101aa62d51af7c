/*
 * Holds a fixed width and height as public final fields; Rect extends it to add an upper-left
 * corner.
 */
package app.geom;

/**
 * Immutable width and height.
 */
public class Size {
    public final double width;
    public final double height;

    public Size(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
