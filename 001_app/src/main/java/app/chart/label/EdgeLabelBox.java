package app.chart.label;

import app.geom.RotatedRect;

/**
 * Layout of one edge label: its box, its model and the model parameter that gives the box.
 */
public class EdgeLabelBox {
    private final RotatedRect bounds;
    private final PathLabelLayout model;
    private Object position;

    public EdgeLabelBox(RotatedRect bounds, PathLabelLayout model, Object position) {
        this.bounds = bounds;
        this.model = model;
        this.position = position;
    }

    public RotatedRect getBounds() {
        return bounds;
    }

    public PathLabelLayout getModel() {
        return model;
    }

    public Object getPosition() {
        return position;
    }

    public void setPlacement(Object position) {
        this.position = position;
    }
}
