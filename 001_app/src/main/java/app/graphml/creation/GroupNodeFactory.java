/*
 * Wraps another NodeFactory so that nodes read from GraphML can become group or folder nodes
 * nested inside an enclosing node. When the canvas has no GroupNodeHelper, node and edge creation
 * is forwarded to the delegate unchanged. Otherwise, node creation reads the folder flag, the
 * group flag and the realizer from the PropertyMap, and picks a parent from the context's
 * containers. Edges then go through the helper, while createSerializer always goes to the
 * delegate.
 */
package app.graphml.creation;

import geometry.BaseEdge;
import geometry.Canvas;
import geometry.NodeDrawing;
import app.geometry.group.GroupNodeHelper;
import app.graph.Edge;
import app.graph.Vertex;
import app.io.graphml.PortSearchResult;
import app.graphml.parse.DeserializationContext;
import app.graphml.parse.NodeFactory;
import app.graphml.parse.PropertyMap;

import java.util.Collection;
import java.util.Iterator;

public class GroupNodeFactory implements NodeFactory
{
    /**
     * Builds plain nodes, and edges when no helper exists, and answers every createSerializer
     * call; the no-argument constructor makes it a DefaultNodeFactory.
     */
    private NodeFactory delegate;
    
    public NodeFactory getDelegate()
    {
        return this.delegate;
    }

    public GroupNodeFactory()
    {
        this( new DefaultNodeFactory() );
    }

    public GroupNodeFactory( NodeFactory delegate )
    {
        this.delegate = delegate;
    }

    public Vertex createNode( DeserializationContext context )
    {
        Canvas g = (Canvas) context.getGraph();
        GroupNodeHelper helper = GroupNodeHelper.getInstance( g );
        if( helper != null ) {
            PropertyMap properties = (PropertyMap) context.lookup( PropertyMap.class );
            if( properties != null ) {
                boolean isFolderNode = properties.getBoolean( "y.io.graphml.input.CreationPropertyKeys.IS_FOLDER_NODE" );
                boolean isGroupNode = properties.getBoolean( "y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE" );
                NodeDrawing realizer = (NodeDrawing) properties.get( "y.io.graphml.input.CreationPropertyKeys.REALIZER" );
                
                Collection   elements = context.getContainers();
                Vertex elementNode = null;
                // A parent is found only when there are more than two containers: the iterator
                // skips the first entry and takes the second, so with exactly two containers the
                // node stays top level.
                if( elements.size() > 2 ) { // the second element becomes the parent node
                    Iterator it = elements.iterator();
                    it.next();
                    elementNode = (Vertex) it.next();
                }
                
                // The folder flag is checked before the group flag, so folder wins when both are
                // set; without a parent the node is top level, and any realizer replaces the
                // helper's drawing afterwards.
                if( isFolderNode ) {
                    Vertex v = elementNode ==null ? helper.createFolderNode(g) : helper.createChildFolderNode(elementNode);
                    if( realizer != null ) {
                        g.setNodeRealizer( v, realizer );
                    }
                    return v;
                } else if( isGroupNode ) {
                    Vertex v = elementNode ==null ? helper.createGroupNode(g) : helper.createChildGroupNode(elementNode);
                    if( realizer != null ) {
                        g.setNodeRealizer( v, realizer );
                    }
                    return v;
                } else {
                    // The delegate builds plain nodes first and only then are they attached to the
                    // parent, so the delegate needs no knowledge of grouping.
                    Vertex v = getDelegate().createNode( context );
                    if( elementNode != null ) {
                        helper.setParentNode(v, elementNode);
                    }
                    return v;
                } 
            } else {
                return getDelegate().createNode( context );
            }
        } else {
            return getDelegate().createNode( context );
        }
    }

    public Edge createEdge( DeserializationContext context, Vertex source, PortSearchResult sourcePort, Vertex target, PortSearchResult targetPort )
    {
        Canvas g = (Canvas) context.getGraph();
        GroupNodeHelper helper = GroupNodeHelper.getInstance( g );
        if( helper == null ) {
            return getDelegate().createEdge( context, source, sourcePort, target, targetPort );
        }
        // With a helper present the delegate is bypassed and the port arguments go unused; the
        // realizer is applied here after creation.
        Edge e = helper.createEdge( source, target );
        
        PropertyMap properties = (PropertyMap) context.lookup( PropertyMap.class );
        BaseEdge bEdge = (BaseEdge) properties.get( "y.io.graphml.input.CreationPropertyKeys.REALIZER" );
        if( bEdge != null ) {
            g.setEdgeRealizer( e, bEdge );
        }
        return e;
        
    }
    
    public PortSearchResult createSerializer( DeserializationContext context, Vertex node )
    {
        return delegate.createSerializer( context, node );
    }

}
