package app.graphml.creation;

import app.io.graphml.output.GraphContext;
import app.io.graphml.output.WriteException;
import app.io.graphml.output.XmlWriter;
import app.graphml.parse.DeserializationContext;
import app.graphml.parse.ParseException;
import geometry.BaseEdge;
import geometry.PolylineEdge;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serializer that handles the specialized attributes of the class <code>PolyLineEdge</code>
 */
public class PolyLineEdgeSerializer extends BaseEdgeSerializer {

  /**
   * The yFiles specific value for the GraphML namespace.
   */
  public static final String YFILES_GRAPHML_NS = "http://www.yworks.com/xml/graphml";

  public static boolean smoothingEnabled;

  public String getTypeName() {
    return "PolyLineEdge";
  }

  public String getNamespace() {
    return YFILES_GRAPHML_NS;
  }

  public Class getEdgeClass() {
    // The edge class is resolved by name on first use and cached; a missing class surfaces as
    // NoClassDefFoundError rather than a checked exception.
    return polyLineEdgeClass != null ? polyLineEdgeClass : ( polyLineEdgeClass = loadClassByName("geometry.PolylineEdge"));
  }

  public void parseAttributes( BaseEdge edge, Node node, DeserializationContext context ) throws ParseException {
    super.parseAttributes(edge, node, context);
    // The cast assumes the edge was created from getEdgeClass, so a different edge type fails with
    // ClassCastException.
    PolylineEdge poly = (PolylineEdge) edge;
    NodeList children = node.getChildNodes();
    if ( children == null ) {
      return;
    }
    // Every BendStyle child element is applied in order, so with several the last smoothed
    // attribute wins.
    for ( int i = 0; i < children.getLength(); i++ ) {
      Node child = children.item(i);
      if ( child.getNodeType() != Node.ELEMENT_NODE ) {
        continue;
      }
      if ( !"BendStyle".equals(child.getLocalName())) {
        continue;
      }

      Node smooth = child.getAttributes().getNamedItem("smoothed");
      if ( smooth != null ) {
        // Boolean.valueOf treats any value other than a case-insensitive "true" as false.
        poly.setCurved(Boolean.valueOf(smooth.getNodeValue()).booleanValue());
      }
    }
  }

  /**
   * Writes the base attributes of the edge followed by its bend style.
   *
   * @param edge  the edge to serialize
   * @param xml   the writer to write to
   * @param context a handle to the context environment during the serialization process
   *
   * @exception WriteException  if the writing fails for any reason.
   */
  public void writeAttributes( BaseEdge edge, XmlWriter xml, GraphContext context ) throws WriteException {
    super.writeAttributes(edge, xml, context);
    PolylineEdge poly = (PolylineEdge) edge;
    // Always writes one BendStyle element, so a written edge reads back with the same curved
    // state.
    xml.startElement("BendStyle", YFILES_GRAPHML_NS)
        .writeAttribute("smoothed", poly.getCurved())
        .endElement();
  }

  /**
   * Turns the checked ClassNotFoundException into an error, so callers such as getEdgeClass need
   * not declare it.
   */
  static Class loadClassByName(String name) {
    try {
      return Class.forName(name);
    } catch ( ClassNotFoundException cnfe ) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  static Class polyLineEdgeClass;

}
