package app.io.graphml.output;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Writer of one GraphML key: the attributes of its key element and the content of its data
 * elements.
 */
public abstract class AbstractWriter {
    /** A new collection of Attribute that subclasses add to. */
    public Collection describeAttributes() {
        return new ArrayList();
    }

    /** Writes the data content for an item. */
    public void write(GraphContext context, Object item) throws WriteException {
        writeGraphics(context, passThrough(context, item));
    }

    protected abstract void writeGraphics(GraphContext context, Object value) throws WriteException;

    /** The value written for an item. */
    protected abstract Object passThrough(GraphContext context, Object item) throws WriteException;
}
