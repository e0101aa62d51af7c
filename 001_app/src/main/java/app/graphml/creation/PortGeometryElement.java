/*
 * Converts between a port's offset and a PortGeometry element. Reading builds a PortGeometry from
 * the element's dx and dy attributes through BaseEdgeSerializer.number. Writing emits a
 * PortGeometry element in the namespace taken from PolyLineEdgeSerializer.
 */
package app.graphml.creation;

import app.graphml.parse.DeserializationContext;
import app.graphml.parse.ElementDeserializer;
import app.graphml.parse.ParseException;
import app.io.graphml.output.ItemWriter;
import app.io.graphml.output.WriteContext;
import geometry.PortGeometry;

import org.w3c.dom.Element;

/**
 * Reads and writes a port's place as a PortGeometry element with its offset dx, dy.
 */
public class PortGeometryElement implements ElementDeserializer, ItemWriter {

  public Object deserializeElement( Element element, DeserializationContext context ) throws ParseException {
    return new PortGeometry(BaseEdgeSerializer.number(element, "dx"), BaseEdgeSerializer.number(element, "dy"));
  }

  public void write( WriteContext context ) {
    // Items that are not PortGeometry are left unhandled and untouched.
    if ( context.getItem() instanceof PortGeometry ) {
      PortGeometry geometry = (PortGeometry) context.getItem();
      context.getXmlWriter().startElement("PortGeometry", PolyLineEdgeSerializer.YFILES_GRAPHML_NS)
          .writeAttribute("dx", geometry.getDx()).writeAttribute("dy", geometry.getDy()).endElement();
      // Marks the item as written on the shared context.
      context.setHandled(true);
    }
  }
}
