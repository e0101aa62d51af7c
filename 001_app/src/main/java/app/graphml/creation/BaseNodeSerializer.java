package app.graphml.creation;

import app.chart.label.NodeBox;
import app.graphml.parse.DeserializationContext;
import app.graphml.parse.ElementDeserializer;
import app.graphml.parse.ParseException;
import app.io.graphml.output.ItemWriter;
import app.io.graphml.output.WriteContext;
import app.io.graphml.output.WriteException;
import app.io.graphml.output.XmlWriter;
import geometry.NodeDrawing;

import org.w3c.dom.Element;

/**
 * Reads and writes one class of node drawing as an element named by its type, holding the node's
 * box as a Geometry element.
 */
public abstract class BaseNodeSerializer implements ElementDeserializer, ItemWriter {

  public abstract String getTypeName();

  public abstract Class getNodeClass();

  public String getNamespace() {
    return PolyLineEdgeSerializer.YFILES_GRAPHML_NS;
  }

  public Object deserializeElement( Element element, DeserializationContext context ) throws ParseException {
    NodeDrawing node;
    try {
      node = (NodeDrawing) getNodeClass().newInstance();
    } catch ( Exception e ) {
      throw new ParseException("Cannot create " + getNodeClass().getName(), e);
    }
    Element geometry = (Element) element.getElementsByTagNameNS(getNamespace(), "Geometry").item(0);
    if ( geometry != null ) {
      NodeBox box = readGeometry(geometry);
      node.setSize(box.getWidth(), box.getHeight());
      node.setLocation(box.getX(), box.getY());
    }
    return node;
  }

  /** The node box held by a Geometry element. */
  public static NodeBox readGeometry( Element geometry ) throws ParseException {
    NodeBox box = new NodeBox();
    box.setSize(BaseEdgeSerializer.number(geometry, "width"), BaseEdgeSerializer.number(geometry, "height"));
    box.setLocation(BaseEdgeSerializer.number(geometry, "x"), BaseEdgeSerializer.number(geometry, "y"));
    return box;
  }

  /** Writes a node's box as a Geometry element. */
  public static void writeGeometry( XmlWriter xml, NodeDrawing node ) {
    xml.startElement("Geometry", PolyLineEdgeSerializer.YFILES_GRAPHML_NS)
        .writeAttribute("x", node.getX()).writeAttribute("y", node.getY())
        .writeAttribute("width", node.getWidth()).writeAttribute("height", node.getHeight())
        .endElement();
  }

  /** Writes the drawing if it is of this serializer's class. */
  public void write( WriteContext context ) throws WriteException {
    Object item = context.getItem();
    if ( item == null || item.getClass() != getNodeClass() ) {
      return;
    }
    NodeDrawing node = (NodeDrawing) item;
    XmlWriter xml = context.getXmlWriter();
    xml.startElement(getTypeName(), getNamespace());
    writeGeometry(xml, node);
    xml.endElement();
    context.setHandled(true);
  }
}
