package app.chart.label;

/**
 * A layouter that wraps a core layouter and works before and after it.
 */
public abstract class LayoutStage implements Layouter {
    private Layouter core;

    public LayoutStage() {
    }

    public LayoutStage(Layouter core) {
        this.core = core;
    }

    /** True without a core, else what the core answers. */
    protected boolean canLayoutCore(LayoutContext graph) {
        return core == null || core.canLayout(graph);
    }

    protected void doLayoutCore(LayoutContext graph) {
        if (core != null)
            core.doLayout(graph);
    }
}
