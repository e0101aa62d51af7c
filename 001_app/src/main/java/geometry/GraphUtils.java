package geometry;

import app.graph.NodeLabels;
import app.reflect.AbstractValueAccessor;

/**
 * Data providers over a drawing.
 */
public final class GraphUtils {
    private GraphUtils() {}

    /** True for the selected nodes of the drawing. */
    public static NodeLabels getNodeSelection(final Canvas canvas) {
        return new AbstractValueAccessor() {
            public boolean getBool(Object node) {
                return canvas.isSelected(node);
            }
        };
    }
}
