package app.graphml.parse;

import org.w3c.dom.Element;

/**
 * Reads an object from an element of a given name, such as an edge drawing.
 */
public interface ElementDeserializer
{
    Object deserializeElement( Element element, DeserializationContext context ) throws ParseException;
}
