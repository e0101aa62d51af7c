package diagram.geom;

import java.util.ArrayList;

/**
 * One side of a shape's outline: pieces, each a value (the coordinate of the side) over an
 * interval of the other axis. A merged border keeps the pieces of all its parts, so at each place
 * the outermost piece is the border.
 */
public class Border {
    private final ArrayList pieces = new ArrayList();

    public Border(double from, double to, double value) {
        pieces.add(new double[]{from, to, value});
    }

    private Border() {
    }

    /**
     * The smallest gap other.value - this.value over the places both cover, read from a right or
     * bottom border to a left or top one; 0 when they cover no common place.
     */
    public double distanceTo(Border other) {
        double min = Double.POSITIVE_INFINITY;
        for (int i = 0; i < pieces.size(); i++) {
            double[] a = (double[]) pieces.get(i);
            for (int j = 0; j < other.pieces.size(); j++) {
                double[] b = (double[]) other.pieces.get(j);
                if (Math.max(a[0], b[0]) <= Math.min(a[1], b[1]))
                    min = Math.min(min, b[2] - a[2]);
            }
        }
        return min == Double.POSITIVE_INFINITY ? 0.0 : min;
    }

    /** Takes the pieces of other into this border. */
    public void merge(Border other) {
        for (int i = 0; i < other.pieces.size(); i++)
            pieces.add(((double[]) other.pieces.get(i)).clone());
    }

    /** Shifts the intervals by along and the values by across. */
    public void move(double along, double across) {
        for (int i = 0; i < pieces.size(); i++) {
            double[] p = (double[]) pieces.get(i);
            p[0] += along;
            p[1] += along;
            p[2] += across;
        }
    }

    public Border copy() {
        Border s = new Border();
        s.merge(this);
        return s;
    }
}
