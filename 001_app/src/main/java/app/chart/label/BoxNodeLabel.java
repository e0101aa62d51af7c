package app.chart.label;

import app.geom.RotatedRect;

/**
 * A node label that is only a box, with no model parameter yet.
 */
public class BoxNodeLabel implements NodeLabel {
    private RotatedRect bounds;

    public BoxNodeLabel() {
    }

    public void setBounds(RotatedRect bounds) {
        this.bounds = bounds;
    }

    public RotatedRect getBounds() {
        return bounds;
    }

    public Object getPosition() {
        return null;
    }
}
