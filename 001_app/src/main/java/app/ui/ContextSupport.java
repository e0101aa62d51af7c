package app.ui;

/**
 * Holder of the interface for objects that work for an item editor.
 */
public final class ContextSupport {
    private ContextSupport() {}

    /** Told the editor it works for. */
    public interface ContextAware {
        void setContext(ToolContext context);

        ToolContext getContext();
    }
}
