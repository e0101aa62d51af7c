/*
 * Writes a port's appearance under the type name "portgraphics" as an empty Graphics element. The
 * element carries the port's configuration and its selected state as attributes.
 */
package app.graphml.creation;

import app.io.graphml.output.GraphContext;
import app.io.graphml.output.XmlWriter;
import geometry.NodePort;

public class PortGraphicsWriter extends PortDataWriter {
    public static boolean enabled = false;

    protected String getTypeName() {
        return "portgraphics";
    }

    protected void writeContent(final NodePort serializer, final XmlWriter writer, final GraphContext context) {
        writer.startElement("Graphics", "http://www.yworks.com/xml/graphml");
        writer.writeAttribute("configuration", serializer.getConfiguration());
        writer.writeAttribute("selected", serializer.isSelected());
        writer.endElement();
    }
}
