/*
 * Collapses parallel edges of the network: traverse keeps one representative edge per node for
 * each neighbour and hides the other edges to that neighbour. The hidden edges are listed under
 * their representative in pathMap and appended to reached. countAffected then reports how many
 * edges a representative stands for, partition splits the hidden edges by their primary label, and
 * release frees pathMap, so release comes last. Both traverse and partition read
 * RoutingConfig.count and stop once on entry, and with count non-zero traverse hides nothing.
 */
package app.flow.routing;

import app.flow.core.ResidualGraph;
import app.graph.ArcIterator;
import app.graph.ArcList;
import app.graph.Edge;
import app.graph.NodeIterator;
import app.graph.DirectedGraph;
import app.graph.EdgeMap;
import app.graph.DataProvider;
import app.graph.NodeMap;
import app.graph.Vertex;

/**
 * Merges parallel edges into one representative edge, hides the merged
 * edges and records them for later partitioning.
 */
public class ComponentFinder
{
  private DataProvider
    primaryLabels;
  private DataProvider
    secondaryLabels;

  /**
   * Every edge hidden by traverse, in the order it was hidden; partition reads it.
   */
  private ArcList
    reached;
  private DirectedGraph
    network;
  /**
   * Maps a representative edge to the ArcList of edges it absorbed; the entry moves to the new
   * edge when the representative changes.
   */
  private EdgeMap
    pathMap;

  public ComponentFinder( DirectedGraph net, DataProvider primaryLabels, DataProvider secondaryLabels )
  {
    network = net;
    this.primaryLabels = primaryLabels;
    this.secondaryLabels = secondaryLabels;
    reached = new ArcList();
    pathMap = network.createEdgeMap();
  }


  public void traverse()
  {
    int
      count = RoutingConfig.count;
    boolean
      stop = RoutingConfig.stop;
    NodeMap
      landEdges = network.createNodeMap();
    NodeIterator
      eit = network.nodes();
    Vertex
      nextNode, opposite;
    ArcIterator
      ait;
    Edge
      nextEdge, landEdge;

    while( eit.ok() )
    {
      nextNode = eit.node();

      if( stop )
      {
        network.disposeNodeMap( landEdges );
        return;
      }
      // When count is not zero, the node is skipped.
      if( count != 0 )
      {
        eit.next();
        continue;
      }

      // the first edge to each neighbour represents all edges to it
      ait = nextNode.edges();
      while( ait.ok() )
      {
        nextEdge = ait.edge();
        opposite = nextEdge.opposite( nextNode );
        landEdge = (Edge)landEdges.get( opposite );

        // An edge already stored as representative is never compared with itself.
        if( landEdge != nextEdge )
        {
          if( landEdge == null )
            landEdges.set( opposite, nextEdge );
          else
          {
            if( pathMap.get( landEdge ) == null )
              pathMap.set( landEdge, new ArcList() );

            // && binds tighter than ||, so the new edge wins if it is marked and the old one is
            // not, or if it has the secondary label and the old one does not.
            if( !isMarked( landEdge ) && isMarked( nextEdge ) ||
                !secondaryLabels.getBool( landEdge ) && secondaryLabels.getBool( nextEdge ) )
            {
              // the new edge takes over as representative
              ArcList
                path = (ArcList)pathMap.get( landEdge );
              landEdges.set( opposite, nextEdge );
              pathMap.set( nextEdge, path );
              // The list was read before this, so it survives under nextEdge.
              pathMap.set( landEdge, null );
              path.add( landEdge );
              reached.add( landEdge );
              network.hideEdge( landEdge );
            }
            else
            {
              ((ArcList)pathMap.get( landEdge )).add( nextEdge );
              reached.add( nextEdge );
              network.hideEdge( nextEdge );
            }
          }
        }
        ait.next();
      }

      // clear the entries of the neighbours
      ait = nextNode.edges();
      // landEdges is shared across nodes, so its entries must be reset before the next node is
      // handled.
      while( ait.ok() )
      {
        nextEdge = ait.edge();
        landEdges.set( nextEdge.opposite( nextNode ), null );
        ait.next();
      }
      eit.next();
    }
    network.disposeNodeMap( landEdges );
  }


  /**
   * One for e itself plus each edge merged into it; for example, two absorbed edges give 3.
   */
  public int countAffected( Edge e )
  {
    int size = 1;

    ArcList
      ll = (ArcList)pathMap.get( e );
    if( ll != null ) size += ll.size();
    return size;
  }


  public void release()
  {
    network.disposeEdgeMap( pathMap );
  }

  public void partition( ResidualGraph graph, ArcList leftSide, ArcList rightSide )
  {
    int
      count = RoutingConfig.count;
    boolean
      stop = RoutingConfig.stop;

    ArcIterator
      ait;
    Edge
      nextEdge;
    ait = reached.edges();

    while( ait.ok() )
    {
      nextEdge = ait.edge();
      boolean marked = isMarked( nextEdge );
      if( count == 0 )
      {
        if( marked )
        {
          rightSide.add( nextEdge );
          // With stop set, a marked edge lands in both lists and only the first hidden edge is
          // handled.
          if( stop ) leftSide.add( nextEdge );
        }
        else
          leftSide.add( nextEdge );
      }
      ait.next();
      if( stop )
        break;
    }
  }


  private boolean isMarked( Edge e )
  {
    // With count zero only the value 1 counts, so 3 gives false; otherwise the low bit decides,
    // and 3 gives true.
    int integer = primaryLabels.getInt( e );
    if( RoutingConfig.count == 0 ) integer = (integer == 1) ? 1 : 0;
    return (integer & 1) != 0;
  }

  public static int phase;
}
