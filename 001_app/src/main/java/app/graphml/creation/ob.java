package app.graphml.creation;

import app.graphml.parse.DeserializationContext;
import app.graphml.parse.ParseException;
import geometry.NodePort;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Parses the graphical configuration of a port into the {@link NodePort}.
 */
public class ob extends AbstractPortSerializer {
  /**
   * Creates a new instance of this class.
   */
  public ob() {
  }

  public String getTypeName() {
    return "portgraphics";
  }

  /**
   * Called to parse the content of the element.
   * Sets the parsed configuration and selection state on the <code>port</code>
   * @param port the {@link NodePort} object to modify.
   * @param element the xml node to parse
   * @param context the current GraphML read context
   * @throws ParseException if an error occurs during <code>element</code> parsing
   */
  public void parseContent(NodePort port, Node element, DeserializationContext context) throws ParseException {
    String configuration = null;
    NamedNodeMap attributes = element.getAttributes();
    Node configAttr = attributes.getNamedItem("configuration");
    // The configuration attribute is required; without it the whole element is rejected.
    if (configAttr == null) {
      throw new ParseException("Missing attribute configuration for element Graphics.");
    } else {
      configuration = configAttr.getNodeValue();
      // A configuration the port rejects is passed to a handler registered in the context; the
      // selected state is read only when no exception escapes.
      try {
        port.setConfiguration(configuration);
      } catch (IllegalArgumentException iae) {
        // The handler is looked up under the class of the nested interface a_, resolved by name
        // once and cached.
        a_ handler = (a_) context.lookup(
            configurationHandlerClass != null ? configurationHandlerClass : (configurationHandlerClass = loadClassByName("app.graphml.creation.ob$a_")));
        if (handler == null) {
          // The rejected configuration stays attached as the cause of the ParseException.
          throw new ParseException("Unknown configuration " + configAttr.getNodeValue(), iae);
        }
        handler.parseElement(port, element, context);
      }
    }

    Node selected = attributes.getNamedItem("selected");
    if (selected != null) {
      // Any value other than a case-insensitive "true" clears the selected state.
      port.setSelected(Boolean.valueOf(selected.getNodeValue()).booleanValue());
    }

  }

  static Class loadClassByName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  /**
   * Handles configurations that the port itself does not accept.
   */
  public interface a_ {
    /**
     * Called to parse the supplied element.
     * The handler is looked up in the {@link DeserializationContext} under the class of this interface.
     * @param port the {@link geometry.NodePort} object to modify.
     * @param element the element with the unknown configuration
     * @param context the current GraphML read context
     */
    void parseElement(NodePort port, Node element, DeserializationContext context);
  }

  public static int graphicsFlag;

  static Class configurationHandlerClass;
}
