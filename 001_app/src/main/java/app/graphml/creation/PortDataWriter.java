/*
 * Shared base for writers of port data, where each subclass supplies a type name and the element
 * content for one NodePort. describeAttributes adds a type attribute built from getTypeName() to
 * the attributes returned by the superclass. writeGraphics passes a NodePort, together with the
 * context's XmlWriter, to writeContent. passThrough returns the object it is given unchanged.
 */
package app.graphml.creation;

import app.io.graphml.output.AbstractWriter;
import app.io.graphml.output.Attribute;
import app.io.graphml.output.GraphContext;
import app.io.graphml.output.WriteException;
import app.io.graphml.output.XmlWriter;
import geometry.NodePort;

import java.util.Collection;

public abstract class PortDataWriter extends AbstractWriter {

    public static int state;

    protected PortDataWriter() {
    }
    
    protected abstract String getTypeName();

    public Collection describeAttributes() {
        final Collection atts = super.describeAttributes();
        // The type value comes from the subclass, for example "portgeometry" or "portgraphics".
        atts.add(new Attribute("yfiles.type", null, getTypeName()));
        return atts;
    }

    protected void writeGraphics(final GraphContext context, final Object object) throws WriteException {
        // Objects that are not NodePort are silently skipped, and nothing is written for
        // them.
        if (object instanceof NodePort) {
            final NodePort serializer = (NodePort) object;
            final XmlWriter writer = context.getXmlWriter();
            writeContent(serializer, writer, context);
        }
    }

    protected Object passThrough(final GraphContext context, final Object object) throws WriteException {
        return object;
    }

    protected abstract void writeContent(final NodePort serializer, final XmlWriter writer,
            final GraphContext context) throws WriteException;
}
