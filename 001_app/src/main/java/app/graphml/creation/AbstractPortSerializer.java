package app.graphml.creation;

import app.graphml.parse.AbstractDeserializer;
import app.graphml.parse.DeserializationContext;
import app.graphml.parse.Mode;
import app.graphml.parse.ParseException;
import geometry.NodePort;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for deserializers for elements that make up ports.
 */
public abstract class AbstractPortSerializer extends AbstractDeserializer {
  /**
   * Creates an element deserializer that is inactive by default.
   */
  protected AbstractPortSerializer() {
    super(Mode.ELEMENT);
    // Starts inactive, so the deserializer takes part in parsing only after it is switched on.
    setActive(false);
  }

  public boolean matchesType( Element element ) {
    NamedNodeMap attributes = element.getAttributes();
    String value = null;
    // Attribute names are compared in lower case, so "yFiles.type" also matches; if several match,
    // the last one wins.
    for ( int i = 0; i < attributes.getLength(); i++ ) {
      Node attr = attributes.item(i);
      if ( "yfiles.type".equals(attr.getNodeName().toLowerCase()) ) {
        value = attr.getNodeValue();
      }
    }
    // The type value itself is compared case-sensitively with getTypeName.
    return value != null && getTypeName().equals(value);
  }

  /**
   * Called to parse the content of the element.
   * @param port the {@link NodePort} object to modify.
   * @param node the xml node to parse
   * @param context the current GraphML read context
   * @throws ParseException if an error occurs during <code>element</code> parsing
   */
  protected abstract void parseContent( NodePort port, Node node, DeserializationContext context ) throws ParseException;

  protected abstract String getTypeName();

  /**
   * Called to parse the supplied element.
   * This implementation will look for the first child element. If found, it will call {@link #parseContent(NodePort, Node, DeserializationContext)}
   * @param context the current GraphML read context
   * @param node the xml node to parse
   * @return the port that was read, or <code>null</code> if there is no child element.
   * @throws ParseException if an error occurs during <code>element</code> parsing
   */
  protected Object readNode( DeserializationContext context, Node node ) throws ParseException {
    // Only the first child element is parsed; later siblings and text nodes are ignored.
    NodeList children = node.getChildNodes();
    if ( children == null ) {
      return null;
    }
    for ( int i = 0; i < children.getLength(); i++ ) {
      Node child = children.item(i);
      if ( child.getNodeType() == Node.ELEMENT_NODE ) {
        return createPort(context, child);
      }
    }
    return null;
  }

  /**
   * Called to deserialize a value object.
   * This implementation is empty
   * @param context the GraphML parse context.
   * @throws ParseException if an error occured during parsing
   */
  public void deserializeValue( DeserializationContext context ) throws ParseException {
  }

  protected void applyValue( DeserializationContext context, Object currentValue, Object value ) throws ParseException {
  }

  /**
   * Each port comes as a fresh target from the context, and parseContent fills it before it is
   * returned.
   */
  private Object createPort( DeserializationContext context, Node element ) throws ParseException {
    NodePort port = (NodePort) context.newTarget();
    parseContent(port, element, context);
    return port;
  }

  public static int defaultOrder;
}
