package app.chart.label;

import app.geom.RotatedRect;

/**
 * A place a label model offers for a label: the box and the model parameter that gives it.
 */
public class LabelCandidate {
    private final RotatedRect box;
    private final Object parameter;
    private final Object owner;
    private final boolean preferred;

    public LabelCandidate(RotatedRect box, Object parameter, Object owner, boolean preferred) {
        this.box = box;
        this.parameter = parameter;
        this.owner = owner;
        this.preferred = preferred;
    }

    public RotatedRect getBox() {
        return box;
    }

    public Object getParameter() {
        return parameter;
    }
}
