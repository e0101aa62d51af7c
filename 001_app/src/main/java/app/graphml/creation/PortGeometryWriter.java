/*
 * Writes a port's geometry under the type name "portgeometry" as a Geometry element. The element's
 * content is whatever context.writeObject writes for the object returned by getGeometry().
 */
package app.graphml.creation;

import app.io.graphml.output.GraphContext;
import app.io.graphml.output.WriteException;
import app.io.graphml.output.XmlWriter;
import geometry.NodePort;

public class PortGeometryWriter extends PortDataWriter {
    public static int state;

    protected String getTypeName() {
        return "portgeometry";
    }

    protected void writeContent(final NodePort serializer, final XmlWriter writer, final GraphContext context)
            throws WriteException {
        writer.startElement("Geometry", "http://www.yworks.com/xml/graphml");
        final Object geometry = serializer.getGeometry();
        context.writeObject(geometry);
        writer.endElement();
    }
}
