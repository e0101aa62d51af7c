package app.flow.core;

import a.f.j.FaceCursor;
import app.graph.ArcIterator;
import app.graph.Edge;
import app.graph.NodeIterator;
import app.graph.DirectedGraph;
import app.graph.EdgeMap;
import app.graph.ObjectMap;
import app.graph.Vertex;
import app.layout.layering.Partitioner;
import app.reflect.MapUtil;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * An embedded graph whose edges come in pairs of opposite edges. The order of the out-edges
 * of a node is its cyclic embedding order; the faces are found by walking from an edge (u,v) on
 * to the out-edge of v that follows the reverse edge (v,u). Edges without a reverse edge are not
 * embedded and belong to no face.
 */
public class ResidualGraph
{
  private final DirectedGraph graph;
  private EdgeMap reverses;
  private EdgeMap faces;
  private EdgeMap positions;
  private final ArrayList records = new ArrayList();
  private final ArrayList recordMaps = new ArrayList();
  private Face outer;
  private Partitioner listener;

  /** Pairs every edge (u,v) with an edge (v,u) of g, where there is one, and finds the faces. */
  public ResidualGraph( DirectedGraph g )
  {
    graph = g;
    reverses = g.createEdgeMap();
    faces = g.createEdgeMap();
    positions = g.createEdgeMap();
    ArcIterator ai = g.edges();
    while( ai.ok() )
    {
      Edge e = ai.edge();
      for( Edge r = e.target().firstOutEdge(); r != null && reverse( e ) == null; r = r.nextOutEdge() )
      {
        if( r.target() == e.source() && r != e && reverse( r ) == null )
          setReverse( e, r );
      }
      ai.next();
    }
    reset();
  }

  public DirectedGraph getGraph()
  {
    return graph;
  }

  public Edge reverse( Edge e )
  {
    return (Edge) reverses.get( e );
  }

  void setReverse( Edge e, Edge r )
  {
    reverses.set( e, r );
    reverses.set( r, e );
  }

  /** The face on the side of e; null for an edge that is not embedded. */
  public Face record( Edge e )
  {
    return (Face) faces.get( e );
  }

  /** The outer face. */
  public Face outerFace()
  {
    return outer;
  }

  /** All faces. */
  public FaceCursor faces()
  {
    return new FaceCursor( records.toArray() );
  }

  /** A new map keyed by faces. */
  public ObjectMap createFaceMap()
  {
    ObjectMap map = MapUtil.createIdentityMap();
    recordMaps.add( map );
    return map;
  }

  public void disposeFaceMap( ObjectMap map )
  {
    recordMaps.remove( map );
  }

  public void setListener( Partitioner listener )
  {
    this.listener = listener;
  }

  Partitioner getListener()
  {
    return listener;
  }

  /** Finds the faces of the graph as it is now and records its embedding order. */
  public void reset()
  {
    graph.disposeEdgeMap( faces );
    faces = graph.createEdgeMap();
    records.clear();
    outer = null;
    NodeIterator ni = graph.nodes();
    while( ni.ok() )
    {
      int i = 0;
      for( Edge e = ni.node().firstOutEdge(); e != null; e = e.nextOutEdge() )
        positions.setInt( e, reverse( e ) == null ? Integer.MAX_VALUE : i++ );
      ni.next();
    }
    ArcIterator ai = graph.edges();
    while( ai.ok() )
    {
      Edge e = ai.edge();
      if( reverse( e ) != null && record( e ) == null )
      {
        Face face = new Face();
        Edge d = e;
        do
        {
          face.add( d );
          faces.set( d, face );
          d = nextInFace( d );
        }
        while( d != e );
        records.add( face );
      }
      ai.next();
    }
  }

  /** Makes the given face the outer face. */
  public void initialize( Face outerFace )
  {
    outer = outerFace;
  }

  /** Puts the out-edges of every node back into the recorded embedding order. */
  public void restoreOrder()
  {
    Comparator byPosition = new Comparator()
    {
      public int compare( Object a, Object b )
      {
        return Integer.compare( position( (Edge) a ), position( (Edge) b ) );
      }
    };
    NodeIterator ni = graph.nodes();
    while( ni.ok() )
    {
      ni.node().sortOutEdges( byPosition );
      ni.next();
    }
  }

  public void dispose()
  {
    graph.disposeEdgeMap( reverses );
    graph.disposeEdgeMap( faces );
    graph.disposeEdgeMap( positions );
    records.clear();
    recordMaps.clear();
  }

  private int position( Edge e )
  {
    return positions.get( e ) == null ? Integer.MAX_VALUE : positions.getInt( e );
  }

  /** The embedded out-edge of e's target that follows the reverse of e. */
  private Edge nextInFace( Edge e )
  {
    Vertex v = e.target();
    Edge n = reverse( e );
    do
    {
      n = n.nextOutEdge();
      if( n == null ) n = v.firstOutEdge();
    }
    while( reverse( n ) == null );
    return n;
  }
}
