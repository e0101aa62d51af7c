/*
 * Builds an edge drawing from an element by creating an instance of the subclass's edge class and
 * filling it from its Path and EdgeLabel children, and writes the same shape back. The Path
 * element carries the two end-anchor offsets as sx, sy, tx and ty, and its Point children carry
 * the bends in order. Labels are handed to the context in both directions.
 */
package app.graphml.creation;

import app.graphml.parse.DeserializationContext;
import app.graphml.parse.ElementDeserializer;
import app.graphml.parse.ParseException;
import app.io.graphml.output.GraphContext;
import app.io.graphml.output.ItemWriter;
import app.io.graphml.output.WriteContext;
import app.io.graphml.output.WriteException;
import app.io.graphml.output.XmlWriter;
import geometry.BaseEdge;
import geometry.EndpointAnchor;
import geometry.Bend;
import geometry.TextBlock;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes one class of edge drawing as an element named by its type: the path (end
 * anchors and bends) and the labels.
 */
public abstract class BaseEdgeSerializer implements ElementDeserializer, ItemWriter {

  public abstract String getTypeName();

  public abstract String getNamespace();

  public abstract Class getEdgeClass();

  public Object deserializeElement( Element element, DeserializationContext context ) throws ParseException {
    BaseEdge edge;
    try {
      // The cast is inside the try as well, so a missing no-argument constructor, a failing
      // constructor or a class that is not a BaseEdge all become a ParseException.
      edge = (BaseEdge) getEdgeClass().newInstance();
    } catch ( Exception e ) {
      throw new ParseException("Cannot create " + getEdgeClass().getName(), e);
    }
    parseAttributes(edge, element, context);
    return edge;
  }

  public void parseAttributes( BaseEdge edge, Node node, DeserializationContext context ) throws ParseException {
    // Only direct children are scanned. Each Path child sets both anchors and appends its Point
    // children as bends in document order.
    NodeList children = node.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ ) {
      Node child = children.item(i);
      // DOM gives a null local name for text and comment nodes, and the constant-first equals
      // keeps those from throwing.
      if ( "Path".equals(child.getLocalName()) ) {
        Element path = (Element) child;
        edge.setSourceAnchor(new EndpointAnchor(number(path, "sx"), number(path, "sy")));
        edge.setTargetAnchor(new EndpointAnchor(number(path, "tx"), number(path, "ty")));
        NodeList points = path.getChildNodes();
        for ( int j = 0; j < points.getLength(); j++ ) {
          if ( "Point".equals(points.item(j).getLocalName()) ) {
            edge.addBend(number((Element) points.item(j), "x"), number((Element) points.item(j), "y"));
          }
        }
      } else if ( "EdgeLabel".equals(child.getLocalName()) ) {
        edge.addLabel((TextBlock) context.deserialize(context, child, TextBlock.class));
      }
    }
  }

  /** Writes the drawing if it is of this serializer's class. */
  public void write( WriteContext context ) throws WriteException {
    Object item = context.getItem();
    // The class must match exactly, so an instance of a subclass of the edge class is skipped here
    // and handled stays unset.
    if ( item == null || item.getClass() != getEdgeClass() ) {
      return;
    }
    XmlWriter xml = context.getXmlWriter();
    xml.startElement(getTypeName(), getNamespace());
    writeAttributes((BaseEdge) item, xml, context.getContext());
    xml.endElement();
    context.setHandled(true);
  }

  public void writeAttributes( BaseEdge edge, XmlWriter xml, GraphContext context ) throws WriteException {
    // The anchor offsets written here are the same four attributes parseAttributes reads back, so
    // absent ones would read as 0.
    xml.startElement("Path", getNamespace())
        .writeAttribute("sx", edge.getSourceAnchor().getDx())
        .writeAttribute("sy", edge.getSourceAnchor().getDy())
        .writeAttribute("tx", edge.getTargetAnchor().getDx())
        .writeAttribute("ty", edge.getTargetAnchor().getDy());
    for ( int i = 0; i < edge.bendCount(); i++ ) {
      Bend bend = edge.getBend(i);
      xml.startElement("Point", getNamespace()).writeAttribute("x", bend.getX()).writeAttribute("y", bend.getY()).endElement();
    }
    // Path is closed before the labels are written, so whatever the context writes for each label
    // lands beside Path rather than inside it.
    xml.endElement();
    for ( int i = 0; i < edge.labelCount(); i++ ) {
      context.writeObject(edge.getLabel(i));
    }
  }

  /** A number attribute; 0 when absent. */
  static double number( Element element, String name ) throws ParseException {
    // DOM getAttribute returns an empty string for an absent attribute. So "1.5" reads as 1.5,
    // absent reads as 0, and "abc" throws a ParseException.
    String value = element.getAttribute(name);
    try {
      return value.length() == 0 ? 0 : Double.parseDouble(value);
    } catch ( NumberFormatException e ) {
      throw new ParseException("Bad number " + value + " for " + name, e);
    }
  }
}
