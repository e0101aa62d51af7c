package app.flow.core;

import app.graph.ArcIterator;
import app.graph.ArcList;
import app.graph.Edge;

/**
 * A face of an embedded graph: the edges met when walking around it.
 */
public class Face
{
  private final ArcList edges = new ArcList();

  void add( Edge e )
  {
    edges.add( e );
  }

  /** The edges of the face in walking order. */
  public ArcIterator edges()
  {
    return edges.edges();
  }
}
