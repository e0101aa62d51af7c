/*
 * Runs one layered layout over a LayoutContext. The layer strategy fills a node map with layer
 * numbers and returns the layer count, and the nodes are bucketed into one list per layer. The
 * order strategy then reorders those lists, and each layer is placed as a band as thick as its
 * thickest node. The stage routes the edges using the same layer map. Both strategies must be set,
 * and prepare must run when no stage was set.
 */
package app.layout.layered.core;

import app.chart.label.LayoutContext;
import app.chart.label.NodeBox;
import app.graph.NodeIterator;
import app.graph.Node;
import app.graph.DataProvider;
import app.graph.NodeMap;
import app.graph.Vertex;
import app.layout.Orientation;
import app.layout.layered.NodeInfo;
import app.layout.layered.support.DefaultStage;
import app.layout.layered.support.LayoutOptions;
import app.layout.layering.LayerStrategy;

import java.util.Iterator;

/**
 * Layered layout: the layer strategy assigns the layers, the order strategy orders the nodes
 * within them, the layers follow each other `spacing` apart (top to bottom, or left to right
 * for a horizontal Orientation under Orientation.KEY) and the stage routes the edges.
 */
public class LayeredLayouter
{
  private int spacing = 20;
  private NodeInfo nodeInfo;
  private LayerStrategy layerStrategy;
  private OrderStrategy orderStrategy;
  private LayoutOptions options;
  private DefaultStage stage;
  private boolean extraData;
  private boolean allowCycles;

  public void setSpacing( int spacing )
  {
    this.spacing = spacing;
  }

  public void setNodeInfo( NodeInfo nodeInfo )
  {
    this.nodeInfo = nodeInfo;
  }

  public void setLayerStrategy( LayerStrategy strategy )
  {
    layerStrategy = strategy;
  }

  public void setOrderStrategy( OrderStrategy strategy )
  {
    orderStrategy = strategy;
  }

  public void setOptions( LayoutOptions options )
  {
    this.options = options;
  }

  public void setStage( DefaultStage stage )
  {
    this.stage = stage;
  }

  public void setExtraData( boolean extraData )
  {
    this.extraData = extraData;
  }

  public void setAllowCycles( boolean allowCycles )
  {
    this.allowCycles = allowCycles;
  }

  /** Completes the setup: a stage is made when none was set. */
  public void prepare()
  {
    if( stage == null ) stage = new DefaultStage();
  }

  public void doLayout( LayoutContext graph )
  {
    NodeMap layerMap = graph.createNodeMap();
    // Every layer number written must be below the returned count, or the bucketing below indexes
    // past the array.
    Node[] layers = new Node[layerStrategy.assignLayers( graph, layerMap )];
    for( int i = 0; i < layers.length; i++ )
      layers[i] = new Node();
    for( NodeIterator ni = graph.nodes(); ni.ok(); ni.next() )
      layers[layerMap.getInt( ni.node() )].add( ni.node() );
    orderStrategy.orderLayers( graph, layers );

    DataProvider provider = graph.getDataProvider( Orientation.KEY );
    // No provider or no value for the graph means top to bottom.
    Orientation orientation = provider == null ? null : (Orientation) provider.get( graph );
    boolean horizontal = orientation != null && orientation.isHorizontal();
    double across = 0;
    for( int i = 0; i < layers.length; i++ )
    {
      double thickness = 0;
      for( Iterator it = layers[i].iterator(); it.hasNext(); )
      {
        NodeBox box = graph.getNodeBox( it.next() );
        // Band thickness uses widths when layers run left to right and heights when top to bottom;
        // heights 30 and 50 give a band 50 thick.
        thickness = Math.max( thickness, horizontal ? box.getWidth() : box.getHeight() );
      }
      double along = 0;
      for( Iterator it = layers[i].iterator(); it.hasNext(); )
      {
        NodeBox box = graph.getNodeBox( it.next() );
        if( horizontal )
        {
          box.setLocation( across + (thickness - box.getWidth()) / 2, along );
          along += box.getHeight() + spacing;
        }
        else
        {
          // Top to bottom: x runs along the layer and y centers the node in its band, so a 30-high
          // node in a 50-thick band starting at 70 gets y 80.
          box.setLocation( along, across + (thickness - box.getHeight()) / 2 );
          along += box.getWidth() + spacing;
        }
      }
      // The next band starts spacing past this one; with spacing 20 and thickness 50 from 0, it
      // begins at 70.
      across += thickness + spacing;
    }
    stage.route( graph, layerMap, horizontal );
    // Disposed only after routing, which still reads the layer numbers.
    graph.disposeNodeMap( layerMap );
  }
}
