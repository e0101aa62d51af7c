/*
 * Sorts the nodes of each layer by the comparator given to setNodeOrder, rewriting each layer in
 * place, so setNodeOrder must be called before orderLayers.
 */
package app.layout.partition;

import app.chart.label.LayoutContext;
import app.flow.routing.RoutingConfig;
import app.graph.Node;
import app.graph.EdgeMap;
import app.graph.DataProvider;
import app.graph.NodeMap;
import app.layout.layered.core.OrderStrategy;
import app.layout.layered.support.NodeOrder;

import java.util.Arrays;

/**
 * Orders the nodes of every layer by the node order.
 */
public class PartitionSequencer implements OrderStrategy
{
  private boolean reversible;
  private RoutingConfig routingConfig;
  private EdgeMap flippedEdges;
  private DataProvider hubNodes;
  private NodeMap levelMap;
  private EdgeMap backupEdges;
  private Object partitioning;
  private NodeOrder nodeOrder;

  public void setReversible( boolean reversible )
  {
    this.reversible = reversible;
  }

  public void setRoutingConfig( RoutingConfig config )
  {
    routingConfig = config;
  }

  public void setFlippedEdges( EdgeMap flipped )
  {
    flippedEdges = flipped;
  }

  public void setHubNodes( DataProvider hubs )
  {
    hubNodes = hubs;
  }

  public void setLevelMap( NodeMap levels )
  {
    levelMap = levels;
  }

  public void setBackupEdges( EdgeMap backup )
  {
    backupEdges = backup;
  }

  public void setPartitioning( Object partitioning )
  {
    this.partitioning = partitioning;
  }

  public void setNodeOrder( NodeOrder order )
  {
    nodeOrder = order;
  }

  public void orderLayers( LayoutContext graph, Node[] layers )
  {
    for( int i = 0; i < layers.length; i++ )
    {
      // The nodes are copied out first because the layer is cleared below; without this copy,
      // clearing would lose them.
      Object[] nodes = layers[i].toArray();
      // Arrays.sort on objects is stable, so nodes the comparator calls equal keep their earlier
      // relative order; a null comparator falls back to natural ordering, which needs Comparable
      // nodes.
      Arrays.sort( nodes, nodeOrder );
      // The layer is refilled in sorted order.
      layers[i].clear();
      for( int k = 0; k < nodes.length; k++ )
        layers[i].add( nodes[k] );
    }
  }
}
