/*
 * Carries one item through GraphContext.writeObject: each item writer reads the item, writes
 * through the shared XmlWriter and sets handled.
 */
package app.io.graphml.output;

/**
 * One item handed to the item writers.
 */
public class WriteContext {
    private final Object item;
    private final GraphContext context;
    /**
     * Starts false; once a writer sets it true, writeObject tries no further writer for this item.
     */
    private boolean handled;

    public WriteContext(Object item, GraphContext context) {
        this.item = item;
        this.context = context;
    }

    public Object getItem() {
        return item;
    }

    public XmlWriter getXmlWriter() {
        return context.getXmlWriter();
    }

    public GraphContext getContext() {
        return context;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
