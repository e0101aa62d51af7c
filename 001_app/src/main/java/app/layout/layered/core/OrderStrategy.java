package app.layout.layered.core;

import app.chart.label.LayoutContext;
import app.graph.Node;

/**
 * Orders the nodes within each layer.
 */
public interface OrderStrategy
{
  /** Reorders the node list of every layer in place; layers[i] holds the nodes of layer i. */
  void orderLayers( LayoutContext graph, Node[] layers );
}
