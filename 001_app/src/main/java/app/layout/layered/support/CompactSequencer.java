package app.layout.layered.support;

import app.chart.label.LayoutContext;
import app.graph.Edge;
import app.graph.Node;
import app.graph.EdgeMap;
import app.graph.Vertex;
import app.layout.layered.core.OrderStrategy;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Orders every layer by the mean position of each node's neighbours in the layer before it
 * (downward sweeps) and, in the first passes, in the layer after it (upward sweeps).
 */
public class CompactSequencer implements OrderStrategy
{
  private EdgeMap markedEdges;
  private int primaryLimit = 4;
  private int secondaryLimit = 4;

  public void setMarkedNodes( EdgeMap marked )
  {
    markedEdges = marked;
  }

  /** The most passes. */
  public void setPrimaryLimit( int limit )
  {
    primaryLimit = limit;
  }

  /** The passes that also sweep upward. */
  public void setSecondaryLimit( int limit )
  {
    secondaryLimit = limit;
  }

  public void orderLayers( LayoutContext graph, Node[] layers )
  {
    HashMap layerOf = new HashMap();
    for( int i = 0; i < layers.length; i++ )
      for( java.util.Iterator it = layers[i].iterator(); it.hasNext(); )
        layerOf.put( it.next(), Integer.valueOf( i ) );
    boolean changed = true;
    for( int pass = 0; pass < primaryLimit && changed; pass++ )
    {
      changed = false;
      for( int i = 1; i < layers.length; i++ )
        changed |= sort( layers, i, i - 1, layerOf );
      if( pass < secondaryLimit )
        for( int i = layers.length - 2; i >= 0; i-- )
          changed |= sort( layers, i, i + 1, layerOf );
    }
  }

  /** Sorts layer i by the mean position of the neighbours in layer j; true if it changed. */
  private boolean sort( Node[] layers, int i, int j, HashMap layerOf )
  {
    Object[] nodes = layers[i].toArray();
    Object[] fixed = layers[j].toArray();
    final HashMap value = new HashMap();
    for( int k = 0; k < nodes.length; k++ )
    {
      Vertex v = (Vertex) nodes[k];
      double sum = 0;
      int count = 0;
      for( app.graph.ArcIterator ai = v.edges(); ai.ok(); ai.next() )
      {
        Vertex w = ai.edge().opposite( v );
        if( ((Integer) layerOf.get( w )).intValue() == j )
        {
          sum += Arrays.asList( fixed ).indexOf( w );
          count++;
        }
      }
      value.put( v, Double.valueOf( count == 0 ? k : sum / count ) );
    }
    Object[] sorted = (Object[]) nodes.clone();
    Arrays.sort( sorted, new Comparator()
    {
      public int compare( Object a, Object b )
      {
        return ((Double) value.get( a )).compareTo( (Double) value.get( b ) );
      }
    } );
    if( Arrays.equals( sorted, nodes ) ) return false;
    layers[i].clear();
    for( int k = 0; k < sorted.length; k++ )
      layers[i].add( sorted[k] );
    return true;
  }
}
