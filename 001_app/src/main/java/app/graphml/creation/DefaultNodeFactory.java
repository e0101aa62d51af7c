/*
 * Builds graph nodes and edges while GraphML is read, using the creation properties that the
 * deserialization context carries. Each method casts the context graph to Canvas and looks up the
 * PropertyMap. A drawing stored under the realizer key takes priority. For nodes, a NodeBox layout
 * comes next, and otherwise a default element is created.
 */
package app.graphml.creation;

import geometry.BaseEdge;
import geometry.Canvas;
import geometry.NodePort;
import geometry.NodeDrawing;
import app.graph.Edge;
import app.graph.Vertex;
import app.io.graphml.PortSearchResult;
import app.graphml.parse.DeserializationContext;
import app.graphml.parse.NodeFactory;
import app.graphml.parse.PropertyMap;
import app.chart.label.NodeBox;

public class DefaultNodeFactory implements NodeFactory
{
    public Vertex createNode( DeserializationContext context )
    {
        Canvas g = (Canvas) context.getGraph();
        PropertyMap properties = (PropertyMap) context.lookup( PropertyMap.class );
        // When a realizer is present it wins outright, and any NodeBox stored under the layout key
        // is ignored.
        NodeDrawing realizer = (NodeDrawing) properties.get( "y.io.graphml.input.CreationPropertyKeys.REALIZER" );
        if( realizer != null ) {
            return g.createNode( realizer );
        }
        NodeBox label = (NodeBox) properties.get( "y.io.graphml.input.CreationPropertyKeys.NODE_LAYOUT" );
        
        Vertex v;
        if( label != null ) {
            v = g.createNodeWithSize( label.getWidth(), label.getHeight() );
            // Size is given at creation and position is set afterwards, so a box of 30 by 20 at
            // (100, 50) yields a 30x20 node passed to setLocation with (100, 50).
            g.setLocation( v, label.getX(), label.getY() );
        } else {
            v = g.createDefaultNode();
        }
        return v;
    }
    
    public Edge createEdge( DeserializationContext context, Vertex source, PortSearchResult sourcePort, Vertex target, PortSearchResult targetPort )
    {
        Canvas g = (Canvas) context.getGraph();
        PropertyMap properties = (PropertyMap) context.lookup( PropertyMap.class );
        BaseEdge bEdge = (BaseEdge) properties.get( "y.io.graphml.input.CreationPropertyKeys.REALIZER" );
        Edge e;
        if( bEdge != null ) {
            e = g.createEdge( source, target, bEdge );
        } else {
            e = g.createEdge( source, target );
        }
        return e;
    }
    
    /**
     * Both arguments are ignored, and each call returns a new NodePort.
     */
    public PortSearchResult createSerializer( DeserializationContext context, Vertex node )
    {
        return new NodePort();
    }
 
}
