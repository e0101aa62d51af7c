package geometry;

import app.graph.DataProvider;
import app.reflect.AbstractValueAccessor;

/**
 * Data providers read from a Canvas.
 */
public final class GraphUtils {
    private GraphUtils() {}

    /** A node provider: true for the selected nodes. */
    public static DataProvider getNodeSelection(final Canvas canvas) {
        return new AbstractValueAccessor() {
            public boolean getBool(Object key) {
                return canvas.isSelected(key);
            }
        };
    }
}
