/*
 * Feeds small hand-written GraphML fragments to the port and typed-value deserializers and checks
 * what lands on the NodePort or in the value map. parse() builds a namespace-aware DOM, needed
 * because the port elements live in the namespace bound to y by Y; portContext() sets up a reader
 * context whose target and current object are the port, which the port deserializers then update.
 */
package app.graphml.creation;

import static org.junit.jupiter.api.Assertions.*;

import app.graphml.parse.DeserializationContext;
import app.graphml.parse.DeserializationError;
import app.graphml.parse.ParseException;
import app.graphml.parse.Resolver;
import app.graphml.parse.ResolveCallback;
import app.graphml.parse.TypedDeserializer;
import app.io.graphml.GraphMLReader;
import app.io.graphml.Scope;
import geometry.NodePort;
import java.io.ByteArrayInputStream;
import java.util.Collections;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class HandlersTest {
    /**
     * Binds the y prefix to the namespace the serializers write in, for the fragments below.
     */
    static final String Y = "xmlns:y=\"" + PolyLineEdgeSerializer.YFILES_GRAPHML_NS + "\"";

    static Element parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
    }

    /** A context reading the data of one port, as the reader sets it up. */
    static DeserializationContext portContext(NodePort port) {
        DeserializationContext context = new GraphMLReader().getContext();
        context.setTarget(port);
        context.setCurrentObject(port);
        return context;
    }

    @Test
    void portGraphicsSetsConfigurationAndSelection() throws Exception {
        // Configurations are registered on NodePort itself, not on one port, and an unregistered
        // name fails, as the next test shows for Z.
        NodePort.addConfiguration("C");
        NodePort port = new NodePort();
        new ob().deserialize(portContext(port), parse("<data " + Y + "><y:Graphics configuration=\"C\" selected=\"true\"/></data>"));
        assertEquals("C", port.getConfiguration());
        assertTrue(port.isSelected());
    }

    @Test
    void unknownConfigurationGoesToTheRegisteredHandlerElseFails() throws Exception {
        final NodePort port = new NodePort();
        DeserializationContext context = portContext(port);
        Element data = parse("<data " + Y + "><y:Graphics configuration=\"Z\"/></data>");
        try {
            new ob().deserialize(context, data);
            fail();
        } catch (ParseException e) {
            assertEquals("Unknown configuration Z", e.getMessage());
        }
        final Node[] handled = new Node[1];
        // Once a handler for ob.a_ is registered on the context, the unknown configuration reaches
        // it with the Graphics element instead of raising an error.
        context.register(ob.a_.class, new ob.a_() {
            public void parseElement(NodePort p, Node element, DeserializationContext c) {
                handled[0] = element;
            }
        });
        new ob().deserialize(context, data);
        assertEquals("Graphics", handled[0].getLocalName());
    }

    @Test
    void portGeometryAndUserDataAreRead() throws Exception {
        NodePort port = new NodePort();
        DeserializationContext context = portContext(port);
        new PortGeometrySerializer().deserialize(context,
            parse("<data " + Y + "><y:Geometry><y:PortGeometry dx=\"5\" dy=\"-2\"/></y:Geometry></data>"));
        assertEquals(5, port.getGeometry().getDx());
        assertEquals(-2, port.getGeometry().getDy());
        // The class attribute picks the type, so the text 3 becomes an Integer.
        new PortUserDataSerializer().deserialize(context, parse("<data><UserData class=\"java.lang.Integer\">3</UserData></data>"));
        assertEquals(Integer.valueOf(3), port.getUserData());
    }

    @Test
    void typedValuesComeFromDataOrKeyDefaultWithinTheirScope() throws Exception {
        DeserializationContext context = new GraphMLReader().getContext();
        TypedDeserializer d = new TypedDeserializer();
        d.setTargetClass(Integer.class);
        // Reads the key's default 7, converted to the target class Integer.
        d.deserializeChildren(context, parse("<key xmlns=\"" + GraphMLReader.GRAPHML_NS + "\"><default>7</default></key>"));
        context.setCurrentObject("n1");
        // With no data element, the key's default is stored for the current object n1.
        d.deserializeValue(context);
        assertEquals(Integer.valueOf(7), d.getMap().get("n1"));
        context.setCurrentObject("n2");
        d.deserialize(context, parse("<data>42</data>"));
        assertEquals(Integer.valueOf(42), d.getMap().get("n2"));

        // Scope EDGE does not match the current scope NODE, so the data for n3 is skipped and
        // nothing is stored.
        d.setScopes(Collections.singleton(Scope.EDGE));
        context.setProperty(DeserializationContext.CURRENT_SCOPE, Scope.NODE);
        context.setCurrentObject("n3");
        d.deserialize(context, parse("<data>5</data>"));
        assertNull(d.getMap().get("n3"));

        d.setScopes(Collections.singleton(Scope.DEFAULT));
        // The resolver returns without calling its callback, and deserialize is then expected to
        // fail with a DeserializationError.
        d.setResolver(new Resolver() {
            public void resolve(ResolveCallback callback) {
            }
        });
        try {
            d.deserialize(context, parse("<data>5</data>"));
            fail();
        } catch (DeserializationError e) {
            assertTrue(e.getMessage().startsWith("Could not deserialize"));
        }
    }
}
