package app.layout.layered.support;

import app.chart.label.LayoutContext;
import app.chart.label.NodeBox;
import app.chart.label.PathBuilder;
import app.geom.Point;
import app.graph.ArcIterator;
import app.graph.Edge;
import app.graph.NodeMap;

/**
 * Routes the edges of a layered layout: each edge leaves its source on the side facing the
 * target's layer and enters the target on the side facing the source, with two bends half-way
 * between the two where the ends are not aligned.
 */
public class DefaultStage
{
  public void route( LayoutContext graph, NodeMap layers, boolean horizontal )
  {
    for( ArcIterator ai = graph.edges(); ai.ok(); ai.next() )
    {
      Edge e = ai.edge();
      PathBuilder path = graph.getPath( e );
      path.clearPoints();
      if( e.isSelfLoop() ) continue;
      int dir = layers.getInt( e.target() ) < layers.getInt( e.source() ) ? -1 : 1;
      NodeBox s = graph.getNodeBox( e.source() ), t = graph.getNodeBox( e.target() );
      // coordinates along the layers (a) and across them (c)
      double sa = horizontal ? s.getCenterY() : s.getCenterX();
      double ta = horizontal ? t.getCenterY() : t.getCenterX();
      double sHalf = dir * (horizontal ? s.getWidth() : s.getHeight()) / 2;
      double tHalf = -dir * (horizontal ? t.getWidth() : t.getHeight()) / 2;
      double mid = ((horizontal ? s.getCenterX() : s.getCenterY()) + sHalf
        + (horizontal ? t.getCenterX() : t.getCenterY()) + tHalf) / 2;
      path.setSourcePoint( point( 0, sHalf, horizontal ) );
      path.setTargetPoint( point( 0, tHalf, horizontal ) );
      if( sa != ta )
      {
        Point p = point( sa, mid, horizontal ), q = point( ta, mid, horizontal );
        path.addPoint( p.x, p.y );
        path.addPoint( q.x, q.y );
      }
    }
  }

  private static Point point( double along, double across, boolean horizontal )
  {
    return horizontal ? new Point( across, along ) : new Point( along, across );
  }
}
