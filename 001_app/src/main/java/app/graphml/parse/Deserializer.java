package app.graphml.parse;

import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the data of one GraphML key: its default from the key element and each data element.
 */
public interface Deserializer
{
    void deserialize( DeserializationContext context, Node node ) throws ParseException;

    void deserializeChildren( DeserializationContext context, Element element ) throws ParseException;

    /** Applies the key's default to the current object, which has no data for the key. */
    void deserializeValue( DeserializationContext context ) throws ParseException;

    Mode getMode();

    boolean isActive();

    void setActive( boolean active );

    Set getScopes();
}
