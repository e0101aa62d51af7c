package app.chart.label;

import app.geom.RotatedRect;

/**
 * A node label as a label model sees it: its box and its model parameter.
 */
public interface NodeLabel {
    RotatedRect getBounds();

    Object getPosition();
}
