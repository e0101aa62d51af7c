package app.graphml.creation;

import app.graphml.parse.DeserializationContext;
import app.graphml.parse.ParseException;
import geometry.NodePort;
import app.reflect.DefaultConverter;
import app.reflect.TypeConverter;

import org.w3c.dom.Node;

/**
 * Parses user data attached to a port.
 */
public class PortUserDataSerializer extends AbstractPortSerializer {
  /**
   * Creates a new instance of this class.
   */
  public PortUserDataSerializer() {
  }

  public String getTypeName() {
    return "portuserdata";
  }

  /**
   * Called to parse the content of the element.
   * Adds the parsed user data to the <code>port</code>
   * @param port the {@link NodePort} object to modify.
   * @param element the xml node to parse
   * @param context the current GraphML read context
   * @throws ParseException if an error occurs during <code>element</code> parsing
   */
  public void parseContent(NodePort port, Node element, DeserializationContext context) throws ParseException {
    // Values are read through the converter from getDataProvider, which subclasses can override to
    // change type conversion.
    Object obj = ValueReader.readValue(element, context, getDataProvider());
    // A null result leaves any user data already on the port unchanged.
    if ( obj != null ) {
      port.setUserData(obj);
    }
  }

  protected TypeConverter getDataProvider() {
    return DefaultConverter.defaultInstance();
  }

  public static boolean userDataEnabled;

}
