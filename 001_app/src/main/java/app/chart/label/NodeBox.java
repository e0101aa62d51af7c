/*
 * Holds a node's mutable box as an upper-left corner plus a size; the center getters and setCenter
 * derive their values from those four fields, so each stays consistent with the box.
 */
package app.chart.label;

/**
 * Layout of one node: its box, with (x, y) the upper-left corner.
 */
public class NodeBox {
    private double x;
    private double y;
    private double width;
    private double height;

    public NodeBox() {
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getCenterX() {
        return x + width / 2;
    }

    public double getCenterY() {
        return y + height / 2;
    }

    /**
     * Uses the current width and height, so call setSize before this; for example, width 10 and cx
     * 5 give x 0.
     */
    public void setCenter(double cx, double cy) {
        x = cx - width / 2;
        y = cy - height / 2;
    }

    public String toString() {
        return "NodeBox[" + x + "," + y + "," + width + "," + height + "]";
    }
}
