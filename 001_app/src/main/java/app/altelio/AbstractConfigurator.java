package app.altelio;

import app.ui.ItemGroup;
import geometry.Canvas;

/**
 * A module that changes a drawing according to its options; start runs it on a drawing.
 */
public abstract class AbstractConfigurator {
    private final String name;
    private ItemGroup optionHandler;
    private Canvas graph;

    protected AbstractConfigurator(String name, String author, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The options, made by createOptionHandler on first request. */
    public ItemGroup getOptionHandler() {
        if (optionHandler == null)
            optionHandler = createOptionHandler();
        return optionHandler;
    }

    /** The drawing of the current run. */
    public Canvas getGraph() {
        return graph;
    }

    /** Runs the module on the drawing with the current options. */
    public void start(Canvas graph) {
        this.graph = graph;
        applyAlteLio();
    }

    protected abstract ItemGroup createOptionHandler();

    protected abstract void applyAlteLio();
}
