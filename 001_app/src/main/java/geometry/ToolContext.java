package geometry;

/**
 * What a tool works on: the view and, through it, the canvas.
 */
public class ToolContext {
    private final CanvasView view;

    public ToolContext(CanvasView view) {
        this.view = view;
    }

    public CanvasView getView() {
        return view;
    }
}
