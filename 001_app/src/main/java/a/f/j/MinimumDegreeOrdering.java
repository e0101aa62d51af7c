package a.f.j;

import app.graph.NodeIterator;
import app.graph.DirectedGraph;
import app.graph.Node;
import app.graph.Vertex;

import java.util.ArrayList;

/**
 * Base of node orderings that repeatedly place one of the candidates with the fewest
 * unplaced neighbours.
 */
public abstract class MinimumDegreeOrdering
{
  /** The graph. */
  protected DirectedGraph graph;
  /** Per node index: the number of its unplaced neighbours. */
  protected int[] unplacedNeighbours;
  /** Per node index: placed yet. */
  protected boolean[] placed;
  /** Whether choose(minimals) chooses among the minimal candidates, else the first is taken. */
  protected boolean chooseAmongMinimals;

  public void init( DirectedGraph q )
  {
    graph = q;
    unplacedNeighbours = new int[q.nodeCount()];
    placed = new boolean[q.nodeCount()];
  }

  /** Starts over: nothing placed. */
  protected void reset()
  {
    NodeIterator ni = graph.nodes();
    while( ni.ok() )
    {
      unplacedNeighbours[ni.node().index()] = ni.node().degree();
      placed[ni.node().index()] = false;
      ni.next();
    }
  }

  /** Fills minimals with the candidates that may be placed next. */
  protected abstract void findMinimals( ArrayList candidates, ArrayList minimals );

  /** Places one of minimals, removing it from sinks; sources receives its unplaced neighbours. */
  public abstract void placeNext( ArrayList sinks, ArrayList minimals, ArrayList sources, Node ordering );

  /** The minimal candidate with the lowest index. */
  protected Vertex choose( ArrayList minimals )
  {
    Vertex best = (Vertex) minimals.get( 0 );
    for( int i = 1; i < minimals.size(); i++ )
      if( ((Vertex) minimals.get( i )).index() < best.index() ) best = (Vertex) minimals.get( i );
    return best;
  }

  /** All nodes of q in the order of this ordering. */
  public Node order( DirectedGraph q )
  {
    init( q );
    reset();
    Node ordering = new Node();
    ArrayList sinks = new ArrayList( java.util.Arrays.asList( q.getNodeArray() ) );
    ArrayList minimals = new ArrayList();
    ArrayList sources = new ArrayList();
    while( !sinks.isEmpty() )
    {
      findMinimals( sinks, minimals );
      // no candidate may be placed: the first one goes anyway
      if( minimals.isEmpty() ) minimals.add( sinks.get( 0 ) );
      placeNext( sinks, minimals, sources, ordering );
    }
    return ordering;
  }
}
