/*
 * Copies a precomputed level per node into the layer map and reports one more than the highest
 * level. It reports at least one layer even when the graph has no nodes. The level map must be set
 * before assignLayers runs.
 */
package app.layout.layered.partition.routing;

import app.chart.label.LayoutContext;
import app.flow.routing.RoutingConfig;
import app.graph.NodeIterator;
import app.graph.EdgeMap;
import app.graph.NodeMap;
import app.layout.layering.LayerStrategy;

/**
 * Takes the layers from the levels the partitioning found.
 */
public class RoutingLayerer implements LayerStrategy
{
  private RoutingConfig routingConfig;
  private EdgeMap flippedEdges;
  private boolean enabled;
  private NodeMap levelMap;
  private EdgeMap hubNodes;
  private EdgeMap backupEdges;
  private boolean honorBounds;
  private Object partitioning;
  private int maxPartitionSize;

  public void setRoutingConfig( RoutingConfig config )
  {
    routingConfig = config;
  }

  public void setFlippedEdges( EdgeMap flipped )
  {
    flippedEdges = flipped;
  }

  public void setEnabled( boolean enabled )
  {
    this.enabled = enabled;
  }

  public void setLevelMap( NodeMap levels )
  {
    levelMap = levels;
  }

  public void setHubNodes( EdgeMap hubs )
  {
    hubNodes = hubs;
  }

  public void setBackupEdges( EdgeMap backup )
  {
    backupEdges = backup;
  }

  public void setHonorBounds( boolean honorBounds )
  {
    this.honorBounds = honorBounds;
  }

  public void setPartitioning( Object partitioning )
  {
    this.partitioning = partitioning;
  }

  public void setMaxPartitionSize( int size )
  {
    maxPartitionSize = size;
  }

  public int assignLayers( LayoutContext graph, NodeMap layers )
  {
    int count = 1;
    for( NodeIterator ni = graph.nodes(); ni.ok(); ni.next() )
    {
      // Levels are copied unchanged, so they must already count from 0 as the layer strategy
      // requires.
      int level = levelMap.getInt( ni.node() );
      layers.setInt( ni.node(), level );
      // Levels 0, 3 and 1 give a count of 4, with layer 2 left empty.
      count = Math.max( count, level + 1 );
    }
    return count;
  }
}
