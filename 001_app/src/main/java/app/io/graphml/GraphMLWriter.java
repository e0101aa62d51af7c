/*
 * Writes a Canvas as GraphML through an XmlWriter, declaring every key before the single top-level
 * graph. Data writers registered with a scope become keys d0, d1, … in registration order, and
 * keys dn and de carry the node and edge drawings, written through item writers registered on a
 * new GraphContext on each call. Root nodes are written at the top with their children recursively
 * inside nested graphs, and every edge follows at the top level. Port names p0, p1, … follow each
 * port's index on its node, matching how the reader keys ports by node id and port name.
 */
package app.io.graphml;

import app.geometry.group.GroupNodeHelper;
import app.graph.Edge;
import app.graph.Vertex;
import app.graphml.creation.BaseNodeSerializer;
import app.graphml.creation.EdgeLabelWriter;
import app.graphml.creation.PolyLineEdgeSerializer;
import app.graphml.creation.PortGeometryElement;
import app.graphml.creation.PortGeometryWriter;
import app.graphml.creation.PortGraphicsWriter;
import app.graphml.creation.PortLocatorImpl;
import app.graphml.creation.ProxyAutoBoundsNodeSerializer;
import app.graphml.creation.SplineEdgeSerializer;
import app.io.graphml.output.AbstractWriter;
import app.io.graphml.output.Attribute;
import app.io.graphml.output.GraphContext;
import app.io.graphml.output.ItemWriter;
import app.io.graphml.output.PortLocator;
import app.io.graphml.output.WriteException;
import app.io.graphml.output.XmlWriter;
import geometry.Canvas;
import geometry.NodeDrawing;
import geometry.NodePort;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Writes a Canvas as GraphML: a key for each data writer and for the node and edge drawings,
 * then the nodes with their ports and nested graphs, and the edges with the ports of their ends.
 */
public class GraphMLWriter {
    /**
     * Parallel lists: the writer at index i uses the scope at index i and writes under key d plus
     * i.
     */
    private final ArrayList dataScopes = new ArrayList();
    private final ArrayList dataWriters = new ArrayList();
    private final ArrayList itemWriters = new ArrayList();
    /**
     * Decides which port each edge end names; replaceable through setPortLocator.
     */
    private PortLocator portLocator = new PortLocatorImpl();

    private Canvas canvas;
    private GraphContext context;
    private XmlWriter xml;

    public GraphMLWriter() {
        // Registered first, so these two take key ids d0 and d1.
        addDataWriter(Scope.PORT, new PortGraphicsWriter());
        addDataWriter(Scope.PORT, new PortGeometryWriter());
        addItemWriter(new PolyLineEdgeSerializer());
        addItemWriter(new SplineEdgeSerializer());
        addItemWriter(new ProxyAutoBoundsNodeSerializer());
        addItemWriter(new EdgeLabelWriter());
        addItemWriter(new EdgeLabelWriter.PreferredPlacementWriter());
        addItemWriter(new EdgeLabelWriter.RotatedDiscreteEdgeLabelModelWriter());
        addItemWriter(new EdgeLabelWriter.RotatedSliderEdgeLabelModelWriter());
        addItemWriter(new EdgeLabelWriter.SmartEdgeLabelModelWriter());
        addItemWriter(new PortGeometryElement());
    }

    /** A key whose data the writer writes for each item of the scope. */
    public void addDataWriter(Scope scope, AbstractWriter writer) {
        dataScopes.add(scope);
        dataWriters.add(writer);
    }

    public void addItemWriter(ItemWriter writer) {
        itemWriters.add(writer);
    }

    public void setPortLocator(PortLocator portLocator) {
        this.portLocator = portLocator;
    }

    public void write(Canvas canvas, Writer out) throws WriteException {
        this.canvas = canvas;
        xml = new XmlWriter(out);
        // GraphML is the default namespace and the drawing namespace gets the y prefix.
        xml.addNamespace("", GraphMLReader.GRAPHML_NS);
        xml.addNamespace("y", PolyLineEdgeSerializer.YFILES_GRAPHML_NS);
        context = new GraphContext(canvas, xml);
        // Copied into the new context on every call, so writers added after construction take
        // effect from the next write.
        for (int i = 0; i < itemWriters.size(); i++) {
            context.addItemWriter((ItemWriter) itemWriters.get(i));
        }
        xml.startElement("graphml", GraphMLReader.GRAPHML_NS);
        for (int i = 0; i < dataWriters.size(); i++) {
            // The id is d followed by the writer's index, e.g. the third writer gets d2, which
            // writeData reuses for its data elements.
            xml.startElement("key", GraphMLReader.GRAPHML_NS).writeAttribute("id", "d" + i)
                .writeAttribute("for", dataScopes.get(i).toString());
            // Each writer supplies the rest of its own key's attributes.
            for (Iterator it = ((AbstractWriter) dataWriters.get(i)).describeAttributes().iterator(); it.hasNext(); ) {
                Attribute a = (Attribute) it.next();
                xml.writeAttribute(a.getName(), a.getValue());
            }
            xml.endElement();
        }
        // nodegraphics is the value the reader's NODE_GRAPHICS marker matches, so reading routes
        // this data into creation properties.
        xml.startElement("key", GraphMLReader.GRAPHML_NS).writeAttribute("id", "dn").writeAttribute("for", "node")
            .writeAttribute("yfiles.type", "nodegraphics").endElement();
        xml.startElement("key", GraphMLReader.GRAPHML_NS).writeAttribute("id", "de").writeAttribute("for", "edge")
            .writeAttribute("yfiles.type", "edgegraphics").endElement();
        xml.startElement("graph", GraphMLReader.GRAPHML_NS).writeAttribute("id", "G").writeAttribute("edgedefault", "directed");
        GroupNodeHelper helper = canvas.getGroupNodeHelper();
        Vertex[] nodes = canvas.getNodeArray();
        for (int i = 0; i < nodes.length; i++) {
            // Only roots here; without a group helper every node is a root.
            if (helper == null || helper.getParentNode(nodes[i]) == null) {
                writeNode(nodes[i]);
            }
        }
        Edge[] edges = canvas.getEdgeArray();
        // Every edge, including those between nodes of nested graphs, goes into the top-level
        // graph.
        for (int i = 0; i < edges.length; i++) {
            writeEdge(edges[i], helper);
        }
        // Closes graph, then graphml, then the writer.
        xml.endElement();
        xml.endElement();
        xml.close();
    }

    private void writeNode(Vertex v) throws WriteException {
        // Node ids are n plus the vertex index, the same form edges use for source and target.
        xml.startElement("node", GraphMLReader.GRAPHML_NS).writeAttribute("id", "n" + v.index());
        writeData(Scope.NODE, v);
        NodeDrawing config = canvas.getConfig(v);
        if (config != null) {
            xml.startElement("data", GraphMLReader.GRAPHML_NS).writeAttribute("key", "dn");
            // Only a drawing whose exact class has a node serializer is written as an object; any
            // other, subclasses included, gets its geometry only.
            if (hasNodeWriter(config)) {
                context.writeObject(config);
            } else {
                BaseNodeSerializer.writeGeometry(xml, config);
            }
            xml.endElement();
        }
        for (int i = 0; config != null && i < config.portCount(); i++) {
            xml.startElement("port", GraphMLReader.GRAPHML_NS).writeAttribute("name", "p" + i);
            writeData(Scope.PORT, config.getPort(i));
            xml.endElement();
        }
        GroupNodeHelper helper = canvas.getGroupNodeHelper();
        // A nested graph is written for group nodes and for any node with children, so an empty
        // group still gets an empty graph element.
        if (helper != null && (helper.isGroupNode(v) || !helper.getChildren(v).isEmpty())) {
            // The nested graph's id is the node id followed by a colon.
            xml.startElement("graph", GraphMLReader.GRAPHML_NS).writeAttribute("id", "n" + v.index() + ":")
                .writeAttribute("edgedefault", "directed");
            for (Iterator it = helper.getChildren(v).iterator(); it.hasNext(); ) {
                writeNode((Vertex) it.next());
            }
            xml.endElement();
        }
        xml.endElement();
    }

    private void writeEdge(Edge e, GroupNodeHelper helper) throws WriteException {
        // Edges known to the group helper run between its group node and peer group node instead
        // of the edge's own ends.
        boolean inter = helper != null && helper.containsEdge(e);
        Vertex source = inter ? helper.getGroupNode(e) : e.source();
        Vertex target = inter ? helper.getPeerGroupNode(e) : e.target();
        xml.startElement("edge", GraphMLReader.GRAPHML_NS).writeAttribute("id", "e" + e.index())
            .writeAttribute("source", "n" + source.index()).writeAttribute("target", "n" + target.index());
        String sourcePort = portName(portLocator.findSourcePort(e, context));
        String targetPort = portName(portLocator.findTargetPort(e, context));
        // The port attribute is omitted when portName finds no name.
        if (sourcePort != null) {
            xml.writeAttribute("sourceport", sourcePort);
        }
        if (targetPort != null) {
            xml.writeAttribute("targetport", targetPort);
        }
        writeData(Scope.EDGE, e);
        // The edge drawing goes through the item writers under key de.
        xml.startElement("data", GraphMLReader.GRAPHML_NS).writeAttribute("key", "de");
        context.writeObject(canvas.getBaseEdge(e));
        xml.endElement();
        xml.endElement();
    }

    private void writeData(Scope scope, Object item) throws WriteException {
        for (int i = 0; i < dataWriters.size(); i++) {
            // Scopes are compared by identity.
            if (dataScopes.get(i) == scope) {
                // Every writer of the scope gets a data element, whatever it writes into it.
                xml.startElement("data", GraphMLReader.GRAPHML_NS).writeAttribute("key", "d" + i);
                ((AbstractWriter) dataWriters.get(i)).write(context, item);
                xml.endElement();
            }
        }
    }

    private boolean hasNodeWriter(NodeDrawing config) {
        for (int i = 0; i < itemWriters.size(); i++) {
            if (itemWriters.get(i) instanceof BaseNodeSerializer
                && ((BaseNodeSerializer) itemWriters.get(i)).getNodeClass() == config.getClass()) {
                return true;
            }
        }
        return false;
    }

    /** The name a port is written under: its index on its node. */
    private static String portName(PortSearchResult port) {
        // Null for anything other than a NodePort, or for a port with no drawing.
        if (!(port instanceof NodePort) || ((NodePort) port).getConfig() == null) {
            return null;
        }
        NodeDrawing config = ((NodePort) port).getConfig();
        // Found by identity, e.g. the second port of its drawing gives p1. A port not listed on
        // its own drawing gets null.
        for (int i = 0; i < config.portCount(); i++) {
            if (config.getPort(i) == port) {
                return "p" + i;
            }
        }
        return null;
    }
}
