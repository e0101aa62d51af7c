/*
 * Reads the graphics part of an edge from a GraphML DOM and attaches it to the graph being built.
 * isEdgeGraphicsElement decides from an element's type attribute whether the element carries this
 * data. readNode turns the first element child into a geometry.BaseEdge object by handing it back
 * to the context's deserializer. applyValue then installs that object as the realizer of the
 * context's current edge, but only when the graph is a Canvas. Each instance starts inactive, and
 * the realizer class is loaded once and cached in a static field that all instances share.
 */
package app.graphml.creation;

import app.graph.Edge;
import app.graph.DirectedGraph;
import app.graphml.parse.AbstractDeserializer;
import app.graphml.parse.DeserializationContext;
import app.graphml.parse.Mode;
import app.graphml.parse.ParseException;
import geometry.Canvas;
import geometry.BaseEdge;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EdgeGraphicsSerializer extends AbstractDeserializer {

    public static boolean enabled = false;

    public EdgeGraphicsSerializer() {
        super(Mode.GRAPHICS);
        setActive(false);
    }

    protected void applyValue(DeserializationContext context, Object edge, Object edgeGraphics) {
        // The graph and the edge are both taken from the context. With ControlFlags.flagA zero,
        // the graph must be a Canvas and the edge an Edge before either cast; otherwise the edge's
        // realizer is left unchanged.
        DirectedGraph network = context.getGraph();
        Object e = context.getEdge();
        boolean applicable = network instanceof Canvas;
        if(ControlFlags.flagA == 0) {
            if(!applicable) return;
            applicable = e instanceof Edge;
        }
        if(applicable) {
            ((Canvas)network).setEdgeRealizer((Edge)e, (BaseEdge)edgeGraphics);
        }
    }

    public void deserializeValue(DeserializationContext context) {
        // intentionally empty
    }

    protected Object readNode(DeserializationContext context, Node curNode) throws ParseException {
        int flagA = ControlFlags.flagA;
        int flagB = ControlFlags.flagB;
        NodeList children = curNode.getChildNodes();
        if(children == null) return null;
        int i = 0;
        int state;
        do {
            // Returns null once every child has been looked at without finding an element, for
            // example when the node holds only whitespace text.
            if(i >= children.getLength()) return null;
            Node child = children.item(i);
            state = child.getNodeType();
            if(flagA == 0) {
                // Only the first element child is deserialized. Text and comment nodes before it
                // are skipped, and any later siblings are ignored.
                if(state == Node.ELEMENT_NODE) {
                    // the realizer class is resolved by name once and cached
                    Class realizerClass = tbClass;
                    if(realizerClass == null) {
                        realizerClass = loadClass("geometry.BaseEdge");
                        tbClass = realizerClass;
                    }
                    return context.deserialize(context, child, realizerClass);
                }
                i++;
                state = flagB;
            }
        } while(state == 0);
        return null;
    }

    public boolean isEdgeGraphicsElement(Element elem) {
        int flagA = ControlFlags.flagA;
        int flagB = ControlFlags.flagB;
        NamedNodeMap atList = elem.getAttributes();
        String etype = null;
        for(int idx = 0; idx < atList.getLength(); idx++) {
            Node item = atList.item(idx);
            // The attribute name is lowercased before it is compared, so its case does not matter.
            // The value checked below must match exactly, so a value of "EdgeGraphics" makes the
            // method return false. If several attributes match, the last one's value wins.
            boolean isType = "yfiles.type".equals(item.getNodeName().toLowerCase());
            if(flagB != 0) {
                return isType;
            }
            if(isType) {
                etype = item.getNodeValue();
            }
            if(flagB != 0) break;
        }
        String expected = etype;
        if(flagA == 0) {
            // An element without the type attribute is never edge graphics.
            if(expected == null) return false;
            expected = "edgegraphics";
        }
        boolean result = expected.equals(etype);
        if(flagA == 0) {
            if (result) return true;
            return false;
        }
        return result;
    }

    static Class tbClass;

    /**
     * A missing class is rethrown as NoClassDefFoundError, which is unchecked, so callers such as
     * readNode need not catch ClassNotFoundException.
     */
    static Class loadClass(String s) {
        Class clazz = null;
        try {
            clazz = Class.forName(s);
            return clazz;
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    
}
