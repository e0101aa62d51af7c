package app.chart.label;

/**
 * A layouter: arranges a layout graph.
 */
public interface Layouter {
    boolean canLayout(LayoutContext graph);

    void doLayout(LayoutContext graph);
}
