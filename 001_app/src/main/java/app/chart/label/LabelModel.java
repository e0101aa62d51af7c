package app.chart.label;

/**
 * A model for the places of a node label.
 */
public interface LabelModel {
}
