package app.io.graphml.output;

import app.graph.DirectedGraph;
import java.util.ArrayList;

/**
 * State of a write: the graph, the XML writer and the item writers.
 */
public class GraphContext {
    private final DirectedGraph graph;
    private final XmlWriter xmlWriter;
    private final ArrayList writers = new ArrayList();

    public GraphContext(DirectedGraph graph, XmlWriter xmlWriter) {
        this.graph = graph;
        this.xmlWriter = xmlWriter;
    }

    public DirectedGraph getGraph() {
        return graph;
    }

    public XmlWriter getXmlWriter() {
        return xmlWriter;
    }

    public void addItemWriter(ItemWriter writer) {
        writers.add(writer);
    }

    /**
     * Hands the item to the item writers in order until one handles it; a string or a number
     * nobody handles is written as text. Nothing is written for null.
     */
    public void writeObject(Object item) throws WriteException {
        if (item == null) {
            return;
        }
        WriteContext context = new WriteContext(item, this);
        for (int i = 0; i < writers.size() && !context.isHandled(); i++) {
            ((ItemWriter) writers.get(i)).write(context);
        }
        if (!context.isHandled()) {
            if (!(item instanceof String || item instanceof Number || item instanceof Boolean)) {
                throw new WriteException("No writer for " + item.getClass().getName());
            }
            xmlWriter.writeText(item.toString());
        }
    }
}
