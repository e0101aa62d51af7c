package app.chart.label;

import app.geom.RotatedRect;

/**
 * A model for the places of an edge label.
 */
public interface PathLabelLayout {
    /** The model parameter that puts a label at the given bounds on the given edge geometry. */
    Object createPlacement(RotatedRect bounds, PathBuilder path, NodeBox sourceBox, NodeBox targetBox);
}
