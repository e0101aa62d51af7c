package app.chart.label;

import app.geom.Point;
import java.util.ArrayList;

/**
 * Layout of one edge: its bends, and its source and target ports relative to the centers of
 * the end nodes.
 */
public class PathBuilder {
    private final ArrayList bends = new ArrayList();
    private Point sourcePoint = Point.ORIGIN;
    private Point targetPoint = Point.ORIGIN;

    public PathBuilder() {
    }

    public void addPoint(double x, double y) {
        bends.add(new Point(x, y));
    }

    public void clearPoints() {
        bends.clear();
    }

    public int getBendCount() {
        return bends.size();
    }

    public Point getBend(int i) {
        return (Point) bends.get(i);
    }

    void setBend(int i, Point p) {
        bends.set(i, p);
    }

    /** The source port, relative to the source node's center. */
    public Point getSourcePoint() {
        return sourcePoint;
    }

    public void setSourcePoint(Point p) {
        sourcePoint = p;
    }

    /** The target port, relative to the target node's center. */
    public Point getTargetPoint() {
        return targetPoint;
    }

    public void setTargetPoint(Point p) {
        targetPoint = p;
    }
}
