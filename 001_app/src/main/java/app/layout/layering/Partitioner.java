package app.layout.layering;

import app.flow.core.Face;
import app.graph.Edge;

/**
 * Listener told when edges are split into pieces and merged back.
 */
public interface Partitioner
{
  /** Before an edge splits the faces it runs through. */
  void preSplit( Edge edge, Face[] firstHalf, Face[] secondHalf );

  /** The parent edge was replaced by the children, in order from its source. */
  void edgeSplit( Edge parent, Edge[] children );

  /** The children were joined again into the parent edge. */
  void edgesMerged( Edge[] children, Edge parent );

  /** After an edge split the faces it runs through. */
  void postSplit( Edge edge, Face[] firstHalf, Face[] secondHalf );
}
