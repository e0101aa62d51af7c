package app.chart.label;

/**
 * A layouter: arranges a layout graph.
 */
public interface LayoutContext2 {
    boolean canLayout(LayoutContext graph);

    void doLayout(LayoutContext graph);
}
