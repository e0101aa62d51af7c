package app.layout.layering;

import app.chart.label.LayoutContext;
import app.graph.NodeMap;

/**
 * Assigns every node of a graph to a layer.
 */
public interface LayerStrategy
{
  /**
   * Writes the layer of every node, counted from 0, to layers.
   * @return the number of layers
   */
  int assignLayers( LayoutContext graph, NodeMap layers );
}
