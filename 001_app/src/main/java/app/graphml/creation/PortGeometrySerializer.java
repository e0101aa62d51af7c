package app.graphml.creation;

import app.graphml.parse.DeserializationContext;
import app.graphml.parse.ParseException;
import geometry.NodePort;
import geometry.PortGeometry;

import org.w3c.dom.Node;

/**
 * Parses the attached geometry data of a port into the {@link NodePort}.
 */
public class PortGeometrySerializer extends AbstractPortSerializer {
  /**
   * Creates a new instance of this class
   */
  public PortGeometrySerializer() {
  }

  public String getTypeName() {
    return "portgeometry";
  }

  /**
   * Called to parse the content of the element.
   * Adds the parsed geometry to the <code>port</code>
   * @param port the {@link NodePort} object to modify.
   * @param element the xml node to parse
   * @param context the current GraphML read context
   * @throws ParseException if an error occurs during <code>element</code> parsing
   */
  public void parseContent( NodePort port, Node element, DeserializationContext context ) throws ParseException {
    // Anything the context reads that is not a PortGeometry is dropped silently, leaving the port
    // geometry unchanged.
    Object obj = context.readObject(element);
    if ( obj instanceof PortGeometry ) {
      PortGeometry geometry = (PortGeometry) obj;
      port.setGeometry(geometry);
    }
  }

  public static boolean geometryEnabled; 

}
