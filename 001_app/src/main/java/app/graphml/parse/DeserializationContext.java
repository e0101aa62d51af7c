package app.graphml.parse;

import app.graph.DirectedGraph;
import app.reflect.DefaultConverter;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * State of a read: the graph, the objects being read, properties, services by class, and the
 * element deserializers by element name.
 */
public class DeserializationContext
{
    public static final String CURRENT_SCOPE = "y.io.graphml.input.DeserializationProperties.CURRENT_SCOPE";
    public static final String GRAPHML_CORE_NAMESPACE = "y.io.graphml.input.DeserializationProperties.GRAPHML_CORE_NAMESPACE";

    private final Map properties = new HashMap();
    private final Map services = new HashMap();
    private final Map elementDeserializers = new HashMap();
    private final LinkedList containers = new LinkedList();
    private DirectedGraph graph;
    private Object currentObject;
    private Object edge;
    private Object target;

    public DirectedGraph getGraph()
    {
        return graph;
    }

    public void setGraph( DirectedGraph graph )
    {
        this.graph = graph;
    }

    /** The graph, node, edge or port whose data is read. */
    public Object getCurrentObject()
    {
        return currentObject;
    }

    public void setCurrentObject( Object currentObject )
    {
        this.currentObject = currentObject;
    }

    /** The edge being read. */
    public Object getEdge()
    {
        return edge;
    }

    public void setEdge( Object edge )
    {
        this.edge = edge;
    }

    /** The port being read. */
    public Object newTarget()
    {
        return target;
    }

    public void setTarget( Object target )
    {
        this.target = target;
    }

    /** The enclosing graphs and nodes, innermost first. */
    public Collection getContainers()
    {
        return containers;
    }

    public Object getProperty( String key )
    {
        return properties.get( key );
    }

    public void setProperty( String key, Object value )
    {
        properties.put( key, value );
    }

    public Object lookup( Class type )
    {
        return services.get( type );
    }

    public void register( Class type, Object service )
    {
        services.put( type, service );
    }

    public void registerElementDeserializer( String namespace, String localName, ElementDeserializer deserializer )
    {
        elementDeserializers.put( namespace + " " + localName, deserializer );
    }

    /**
     * A text node through the default converter, an element through the deserializer registered
     * for its name; null for null.
     */
    public Object deserialize( DeserializationContext context, Node node, Class type ) throws ParseException
    {
        if( node == null ) {
            return null;
        }
        Object value;
        if( node.getNodeType() == Node.ELEMENT_NODE ) {
            ElementDeserializer d = (ElementDeserializer) elementDeserializers.get( node.getNamespaceURI() + " " + node.getLocalName() );
            if( d == null ) {
                throw new DeserializationError( "No deserializer for element " + node.getNodeName() );
            }
            value = d.deserializeElement( (Element) node, context );
        } else {
            try {
                value = DefaultConverter.defaultInstance().convert( node.getNodeValue().trim(), type );
            } catch( IllegalArgumentException e ) {
                throw new ParseException( e.getMessage(), e );
            }
        }
        if( type != null && value != null && !type.isInstance( value ) ) {
            throw new DeserializationError( node.getNodeName() + " is not a " + type.getName() );
        }
        return value;
    }

    /** The content of a wrapper element, such as a port's Geometry element. */
    public Object readObject( Node wrapper ) throws ParseException
    {
        return deserialize( this, DomUtils.findContentNode( wrapper ), Object.class );
    }
}
