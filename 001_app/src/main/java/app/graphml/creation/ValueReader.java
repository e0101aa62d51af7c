/*
 * Turns a value element into an object. The class attribute names the target type, the element's
 * whole text is converted to that type, and lookup and conversion failures are rethrown as
 * ParseException.
 */
package app.graphml.creation;

import app.graphml.parse.DeserializationContext;
import app.graphml.parse.ParseException;
import app.reflect.TypeConverter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a value element: its class attribute (String when absent) and its text.
 */
final class ValueReader {
  private ValueReader() {}

  static Object readValue( Node element, DeserializationContext context, TypeConverter converter ) throws ParseException {
    String className = ((Element) element).getAttribute("class");
    try {
      // With no class attribute the text stays a String; with class="java.lang.Integer" the class
      // is loaded by name and the converter is asked for an Integer.
      Class type = className.length() == 0 ? String.class : Class.forName(className);
      return converter.convert(element.getTextContent(), type);
    } catch ( ClassNotFoundException e ) {
      throw new ParseException("Unknown class " + className, e);
    } catch ( IllegalArgumentException e ) {
      throw new ParseException(e.getMessage(), e);
    }
  }
}
