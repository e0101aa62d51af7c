/*
 * Reads GraphML into a Canvas. It first binds each key element to a deserializer or to the
 * node-graphics marker, then walks the graph element recursively. Each node is created by the
 * NodeFactory from creation properties gathered out of its node-graphics data, its ports are
 * created and filled, and nested graphs are read with the node pushed onto the context's
 * containers. Edge elements from every level are collected and read only after all nodes exist.
 * The key, scope, node and port maps are rebuilt on each read, while the context and its
 * registrations persist across reads.
 */
package app.io.graphml;

import app.geometry.group.GroupNodeHelper;
import app.graph.Edge;
import app.graph.Vertex;
import app.graphml.creation.AbstractPortSerializer;
import app.graphml.creation.BaseEdgeSerializer;
import app.graphml.creation.BaseNodeSerializer;
import app.graphml.creation.EdgeGraphicsSerializer;
import app.graphml.creation.EdgeLabelReader;
import app.graphml.creation.GroupNodeFactory;
import app.graphml.creation.PolyLineEdgeSerializer;
import app.graphml.creation.PortGeometryElement;
import app.graphml.creation.PortGeometrySerializer;
import app.graphml.creation.PortUserDataSerializer;
import app.graphml.creation.ProxyAutoBoundsNodeSerializer;
import app.graphml.creation.SplineEdgeSerializer;
import app.graphml.creation.ob;
import app.graphml.parse.DeserializationContext;
import app.graphml.parse.Deserializer;
import app.graphml.parse.Directedness;
import app.graphml.parse.DomUtils;
import app.graphml.parse.NodeFactory;
import app.graphml.parse.ParseException;
import app.graphml.parse.PropertyMap;
import geometry.BaseEdge;
import geometry.Canvas;
import geometry.NodeDrawing;
import geometry.NodePort;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a GraphML document into a Canvas. Each key is bound to a deserializer, by its type
 * attribute or by its attr.name; nodes, edges and ports are made by the NodeFactory, and the data
 * of each is handed to the deserializers of its keys.
 */
public class GraphMLReader
{
    public static final String GRAPHML_NS = "http://graphml.graphdrawing.org/xmlns";

    /**
     * Stored in keys for node-graphics keys. readNode compares with this very object by identity,
     * and readData passes over it because it is not a Deserializer.
     */
    private static final Object NODE_GRAPHICS = "nodegraphics";

    /**
     * Tried in registration order for keys bound by type; the first match wins.
     */
    private final ArrayList typedDeserializers = new ArrayList();
    /**
     * Keyed by attr.name and consulted before the typed list, so a name binding takes precedence
     * over a type match.
     */
    private final Map namedDeserializers = new HashMap();
    private final DeserializationContext context = new DeserializationContext();
    /**
     * Used on each read unless replaced through setNodeFactory beforehand.
     */
    private NodeFactory nodeFactory = new GroupNodeFactory();

    private Canvas canvas;
    /**
     * Maps a key id to its Deserializer or to NODE_GRAPHICS. Keys with no binding are absent here,
     * so data elements that refer to them are ignored.
     */
    private Map keys;
    /**
     * Maps a key id to the Scope of its for attribute, recorded for every key whether bound or
     * not.
     */
    private Map keyScopes;
    private Map nodes;
    /**
     * Keyed by node id, a space, and the port's name attribute; readEdge rebuilds the same key
     * from source plus sourceport.
     */
    private Map ports;
    /**
     * Edge elements of every graph level, in document order.
     */
    private ArrayList edges;

    public GraphMLReader()
    {
        // Typed deserializers. readKey only picks candidates that are port serializers or
        // edge-graphics serializers.
        addDeserializer( new ob() );
        addDeserializer( new PortGeometrySerializer() );
        addDeserializer( new PortUserDataSerializer() );
        addDeserializer( new EdgeGraphicsSerializer() );
        addEdgeSerializer( new PolyLineEdgeSerializer() );
        addEdgeSerializer( new SplineEdgeSerializer() );
        addNodeSerializer( new ProxyAutoBoundsNodeSerializer() );
        // Element deserializers are looked up by namespace plus local name, so a PortGeometry
        // element in this namespace becomes a PortGeometry object.
        context.registerElementDeserializer( PolyLineEdgeSerializer.YFILES_GRAPHML_NS, "PortGeometry", new PortGeometryElement() );
        new EdgeLabelReader().register( context );
        // A single PropertyMap is shared by every node and edge creation; readNode and readEdge
        // clear it around each use.
        context.register( PropertyMap.class, new PropertyMap() );
        context.setProperty( DeserializationContext.GRAPHML_CORE_NAMESPACE, GRAPHML_NS );
    }

    public DeserializationContext getContext()
    {
        return context;
    }

    public void setNodeFactory( NodeFactory nodeFactory )
    {
        this.nodeFactory = nodeFactory;
    }

    /** A deserializer bound to the keys whose type it matches. */
    public void addDeserializer( Deserializer deserializer )
    {
        typedDeserializers.add( deserializer );
    }

    /** A deserializer bound to the key with the given attr.name. */
    public void addDeserializer( String attributeName, Deserializer deserializer )
    {
        namedDeserializers.put( attributeName, deserializer );
    }

    public void addEdgeSerializer( BaseEdgeSerializer serializer )
    {
        // Registered under the serializer's namespace and type name, so the context hands it
        // elements with that name.
        context.registerElementDeserializer( serializer.getNamespace(), serializer.getTypeName(), serializer );
    }

    public void addNodeSerializer( BaseNodeSerializer serializer )
    {
        context.registerElementDeserializer( serializer.getNamespace(), serializer.getTypeName(), serializer );
    }

    /**
     * Keys are read before the graph because data lookups go by key id, and edges are read last
     * because they refer to nodes by id.
     */
    public void read( InputStream in, Canvas canvas ) throws IOException, ParseException
    {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware( true );
            root = factory.newDocumentBuilder().parse( in ).getDocumentElement();
        } catch( IOException e ) {
            throw e;
        } catch( Exception e ) {
            throw new ParseException( "Not a well-formed document: " + e.getMessage(), e );
        }
        // Per-read state is replaced only after parsing succeeds.
        this.canvas = canvas;
        keys = new HashMap();
        keyScopes = new HashMap();
        nodes = new HashMap();
        ports = new HashMap();
        edges = new ArrayList();
        context.setGraph( canvas );
        // A previous read that threw inside a nested graph could have left containers pushed.
        context.getContainers().clear();
        for( Iterator it = DomUtils.findChildren( root, "key", GRAPHML_NS ).iterator(); it.hasNext(); ) {
            readKey( (Element) it.next() );
        }
        Element graph = (Element) DomUtils.findChild( root, "graph", GRAPHML_NS );
        if( graph == null ) {
            throw new ParseException( "No graph element" );
        }
        readGraph( graph );
        // Nodes of every level exist by now, so node() fails only for ids that no node element
        // declared.
        for( int i = 0; i < edges.size(); i++ ) {
            readEdge( (Element) edges.get( i ) );
        }
    }

    private void readKey( Element key ) throws ParseException
    {
        String id = key.getAttribute( "id" );
        keyScopes.put( id, Scope.forName( key.getAttribute( "for" ) ) );
        // A node-graphics key gets no deserializer; readNode reads its data as creation properties
        // instead.
        if( NODE_GRAPHICS.equals( key.getAttribute( "yfiles.type" ) ) ) {
            keys.put( id, NODE_GRAPHICS );
            return;
        }
        Deserializer d = (Deserializer) namedDeserializers.get( key.getAttribute( "attr.name" ) );
        // Skipped when a name binding was found, and that binding keeps its own active state.
        // Otherwise the first matching candidate is taken and activated.
        for( int i = 0; d == null && i < typedDeserializers.size(); i++ ) {
            Object candidate = typedDeserializers.get( i );
            if( candidate instanceof AbstractPortSerializer && ((AbstractPortSerializer) candidate).matchesType( key )
                || candidate instanceof EdgeGraphicsSerializer && ((EdgeGraphicsSerializer) candidate).isEdgeGraphicsElement( key ) ) {
                d = (Deserializer) candidate;
                d.setActive( true );
            }
        }
        if( d != null ) {
            keys.put( id, d );
            // Reads the key element's children, such as its default, before any data element
            // refers to the key.
            d.deserializeChildren( context, key );
        }
    }

    private void readGraph( Element graph ) throws ParseException
    {
        String edgeDefault = graph.getAttribute( "edgedefault" );
        try {
            // An empty edgedefault is accepted. Any other value is upper-cased and must parse,
            // e.g. directed becomes DIRECTED, otherwise a ParseException results.
            if( edgeDefault.length() > 0 ) {
                Directedness.parse( edgeDefault.toUpperCase() );
            }
        } catch( IllegalArgumentException e ) {
            throw new ParseException( "Bad edgedefault " + edgeDefault, e );
        }
        ((LinkedList) context.getContainers()).addFirst( canvas );
        // The graph's own data is read once the graph is the innermost container, and before its
        // nodes.
        readData( graph, canvas, Scope.GRAPH );
        for( Iterator it = DomUtils.findChildren( graph, "node", GRAPHML_NS ).iterator(); it.hasNext(); ) {
            readNode( (Element) it.next() );
        }
        // Only collected here; reading waits until nodes of all levels exist.
        edges.addAll( DomUtils.findChildren( graph, "edge", GRAPHML_NS ) );
        ((LinkedList) context.getContainers()).removeFirst();
    }

    private void readNode( Element node ) throws ParseException
    {
        PropertyMap properties = (PropertyMap) context.lookup( PropertyMap.class );
        Element nested = (Element) DomUtils.findChild( node, "graph", GRAPHML_NS );
        // Cleared first so values from the previous node cannot leak in. IS_GROUP_NODE is true
        // exactly when a nested graph element is present.
        properties.clear();
        properties.put( PropertyMap.IS_GROUP_NODE, Boolean.valueOf( nested != null ) );
        for( Iterator it = DomUtils.findChildren( node, "data", GRAPHML_NS ).iterator(); it.hasNext(); ) {
            Element data = (Element) it.next();
            Node content = DomUtils.findContentNode( data );
            // Only node-graphics data with content is used here; other keys are read later by
            // readData.
            if( keys.get( data.getAttribute( "key" ) ) != NODE_GRAPHICS || content == null ) {
                continue;
            }
            // a plain node writes its box only
            if( "Geometry".equals( content.getLocalName() ) ) {
                properties.put( PropertyMap.NODE_LAYOUT, BaseNodeSerializer.readGeometry( (Element) content ) );
            } else {
                // Any other content goes through its registered element deserializer and must
                // yield a NodeDrawing, or a DeserializationError is thrown.
                properties.put( PropertyMap.REALIZER, context.deserialize( context, content, NodeDrawing.class ) );
            }
        }
        // Set before createNode so the factory sees the node scope.
        context.setProperty( DeserializationContext.CURRENT_SCOPE, Scope.NODE );
        Vertex v = nodeFactory.createNode( context );
        // Cleared so creation properties do not reach later items.
        properties.clear();
        String id = node.getAttribute( "id" );
        // A later node with the same id replaces this entry.
        nodes.put( id, v );
        readData( node, v, Scope.NODE );
        for( Iterator it = DomUtils.findChildren( node, "port", GRAPHML_NS ).iterator(); it.hasNext(); ) {
            Element port = (Element) it.next();
            // Each port element gets a new port from the factory, which is added to the node's
            // drawing before its data is read.
            NodePort p = (NodePort) nodeFactory.createSerializer( context, v );
            canvas.getConfig( v ).addPort( p );
            ports.put( id + " " + port.getAttribute( "name" ), p );
            // The port is the context's target only while its own data is read.
            context.setTarget( p );
            readData( port, p, Scope.PORT );
            context.setTarget( null );
        }
        // The nested graph is read last, with this node innermost among the containers.
        if( nested != null ) {
            ((LinkedList) context.getContainers()).addFirst( v );
            readGraph( nested );
            ((LinkedList) context.getContainers()).removeFirst();
        }
    }

    private void readEdge( Element element ) throws ParseException
    {
        // Throws ParseException when no node with that id was read.
        Vertex source = node( element.getAttribute( "source" ) );
        Vertex target = node( element.getAttribute( "target" ) );
        // A port name that was not read for that node yields null, and that end is left without a
        // port.
        NodePort sourcePort = (NodePort) ports.get( element.getAttribute( "source" ) + " " + element.getAttribute( "sourceport" ) );
        NodePort targetPort = (NodePort) ports.get( element.getAttribute( "target" ) + " " + element.getAttribute( "targetport" ) );
        ((PropertyMap) context.lookup( PropertyMap.class )).clear();
        context.setProperty( DeserializationContext.CURRENT_SCOPE, Scope.EDGE );
        Edge edge = nodeFactory.createEdge( context, source, sourcePort, target, targetPort );
        // The edge is exposed to deserializers only while its data is read.
        context.setEdge( edge );
        readData( element, edge, Scope.EDGE );
        context.setEdge( null );
        GroupNodeHelper helper = canvas.getGroupNodeHelper();
        BaseEdge drawing = canvas.getBaseEdge( edge );
        // For an edge known to the group helper, each port is stored keyed by its real end node.
        // Any other edge sets the ports on its drawing, when the edge has one.
        if( helper != null && helper.containsEdge( edge ) ) {
            // the ports of the real ends, for the ends drawn to a folder
            helper.getInterEdgeData( edge ).setData( "HierarchyManager.InterEdgeData.SOURCE_PORT", Collections.singletonMap( source, sourcePort ) );
            helper.getInterEdgeData( edge ).setData( "HierarchyManager.InterEdgeData.TARGET_PORT", Collections.singletonMap( target, targetPort ) );
        } else if( drawing != null ) {
            drawing.setSourcePort( sourcePort );
            drawing.setTargetPort( targetPort );
        }
    }

    private Vertex node( String id ) throws ParseException
    {
        Vertex v = (Vertex) nodes.get( id );
        if( v == null ) {
            throw new ParseException( "Unknown node " + id );
        }
        return v;
    }

    /** Hands each data element to its key's deserializer, then the defaults of the other keys. */
    private void readData( Element owner, Object current, Scope scope ) throws ParseException
    {
        // Current object and scope are set first so each deserializer applies its value to this
        // item.
        context.setCurrentObject( current );
        context.setProperty( DeserializationContext.CURRENT_SCOPE, scope );
        // Key ids with a data element on this item, whether their deserializer is active or not.
        Set seen = new HashSet();
        for( Iterator it = DomUtils.findChildren( owner, "data", GRAPHML_NS ).iterator(); it.hasNext(); ) {
            Element data = (Element) it.next();
            Object d = keys.get( data.getAttribute( "key" ) );
            seen.add( data.getAttribute( "key" ) );
            // Inactive deserializers and NODE_GRAPHICS keys get no call, yet they are still marked
            // seen, so no default is applied for them either.
            if( d instanceof Deserializer && ((Deserializer) d).isActive() ) {
                ((Deserializer) d).deserialize( context, data );
            }
        }
        for( Iterator it = keys.keySet().iterator(); it.hasNext(); ) {
            Object id = it.next();
            Object keyScope = keyScopes.get( id );
            // A default applies only to keys declared for this scope or for all. For example, a
            // node without data for a for="node" key gets deserializeValue, and an edge does not.
            if( !seen.contains( id ) && keys.get( id ) instanceof Deserializer && (keyScope == scope || keyScope == Scope.DEFAULT) ) {
                ((Deserializer) keys.get( id )).deserializeValue( context );
            }
        }
    }
}
