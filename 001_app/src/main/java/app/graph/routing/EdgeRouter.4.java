package app.graph.routing;

import app.graph.ArcList;
import app.graph.Edge;
import app.graph.ListCell;
import app.graph.NameList;
import app.graph.NodeBoolMap;
import app.graph.NodeLabels;
import app.graph.NodeMap;
import app.graph.Vertex;
import app.geom.Point;
import app.chart.label.LayoutContext;
import app.chart.label.PortConstraintFactory;
import java.util.Map;

/**
 * Routes the edge segments that meet a vertex through the lanes of the layout and
 * assigns the end points of those edges.
 */
class EdgeRouter {

  private LayoutContext graph;

  private NodeMap edgeSeen;

  private NodeBoolMap endPoint;

  private NodeLabels lowerBand;

  private NodeBoolMap endBoundary;

  private NodeLabels endAnchor;

  private boolean flipped;

  private boolean reversed;

  private double spacing;

  private ConstraintSolver compactor;

  private Scanner options;

  private Node auxPass;

  private NodeMap heights;

  private NodeMap cursor;

  private NodeLabels bandEnd;

  private NodeBoolMap leftMap;

  private NodeBoolMap endStyles;

  private Map attributes;

  private NodeBoolMap auxLeftMap;

  private NodeBoolMap auxRightMap;

  private static final PortConstraintFactory defaultStyle = PortConstraintFactory.create((byte) 2);

  private static final PortConstraintFactory noneStyle = PortConstraintFactory.create((byte) 1);

  private void routeRightward(Vertex vertex, Lane lane, double place){
    boolean flag = Guard.BAZAR;
    int flag1 = Guard.FORIN;

    ListCell listcell = lane.elements.firstCell();

    while (listcell != null) {
      Edge forwardEdge = (Edge) listcell.value();
      NameList pts = pointsFor(forwardEdge);
      Vertex source = forwardEdge.source();

      double startX = graph.getSourcePoint(forwardEdge).x;
      graph.changeEdge(forwardEdge, vertex, forwardEdge.target());
      double endY;
      // An edge with an active start arrow takes its start point from auxLeftMap instead of a new
      // lane position.
      if (!flag && !hasStartArrow(forwardEdge)) {
        Point point = lane.next(lane.current(), 0.0);
        graph.setSourcePoint(forwardEdge, point);
        endY = point.y;
      } else {
        if (!flag) {
          graph.setSourcePointRel(forwardEdge, (Point) auxLeftMap.get(forwardEdge));
        }
        endY = graph.getSourcePoint(forwardEdge).y;
        if (flag) {
          if (flag1 != 0) break;
          continue;
        }
        if (flag1 != 0) {
          Point point = lane.next(lane.current(), 0.0);
          graph.setSourcePoint(forwardEdge, point);
          endY = point.y;
        }
      }

      // addFirst prepends, so (startX, endY) ends up before (startX, place). The points stay
      // ordered from the new source outward.
      pts.addFirst(new Point(startX, place));//do the routing
      pts.addFirst(new Point(startX, endY));
      //release the former source vertex
      graph.removeNode(source);
      listcell = listcell.next();
      if (flag1 != 0) break;
    }
  }

  private void routeLeftward(Vertex vertex, Lane lane, double place){
    boolean flag = Guard.BAZAR;
    int flag1 = Guard.FORIN;

    ListCell listcell = lane.elements.firstCell();

    while (listcell != null) {
      Edge backwardEdge = (Edge) listcell.value();
      NameList pts = pointsFor(backwardEdge);//all points in that edge

      Vertex target = backwardEdge.target();

      double startX = graph.getTargetPoint(backwardEdge).x;
      graph.changeEdge(backwardEdge, backwardEdge.source(), vertex);

      double endX;
      if (!flag && !hasEndArrow(backwardEdge)) {
        Point point = lane.next(lane.current(), 0.0);
        graph.setTargetPoint(backwardEdge, point);
        endX = point.y;
      } else {
        if (!flag) {
          graph.setTargetPointRel(backwardEdge, (Point) auxRightMap.get(backwardEdge));
        }
        endX = graph.getTargetPoint(backwardEdge).y;
        if (flag) {
          if (flag1 != 0) break;
          continue;
        }
        if (flag1 != 0) {
          Point point = lane.next(lane.current(), 0.0);
          graph.setTargetPoint(backwardEdge, point);
          endX = point.y;
        }
      }

      // addLast keeps the bends ordered toward the new target: first (startX, place), then the
      // lane position.
      pts.add(new Point(startX, place));// do the routing
      pts.add(new Point(startX, endX));

      // release the former target vertex
      graph.removeNode(target);
      listcell = listcell.next();
      if (flag1 != 0) break;
    }

  }


  /**
   * Routes the edges of the lane that start at the given vertex via the given
   * place and a stab reserved in the lane, and sets their start points.
   */
  private void routeRightwardWithTail(Vertex vertex, Lane lane, double place) {
    final boolean NULL = Guard.BAZAR;
    final int OUT = Guard.FORIN;

    ListCell current = lane.elements.firstCell();

    while (current != null) {
      Edge edge = (Edge) current.value();
      NameList row = pointsFor(edge);
      // reserve a stab in the lane
      double nextStab = lane.reserveNext();
      double stab = lane.outwardOffset(0.0, nextStab);

      Vertex source = edge.source();
      double xIn = graph.getSourcePoint(edge).x;

      // set the endpoints to (vertex,*)
      graph.changeEdge(edge, vertex, edge.target());

      // do the routing
      double xOut;
      if (!NULL && !hasStartArrow(edge)) {
        Point pt = lane.next(lane.current(), 0.0);
        graph.setSourcePoint(edge, pt);
        xOut = pt.x;
      } else {
        if (!NULL) {
          graph.setSourcePointRel(edge, (Point) auxLeftMap.get(edge));
        }
        xOut = graph.getSourcePoint(edge).x;
        if (NULL) {
          if (OUT != 0) break;
          continue;
        }
        if (OUT != 0) {
          Point pt = lane.next(lane.current(), 0.0);
          graph.setSourcePoint(edge, pt);
          xOut = pt.x;
        }
      }

      // Three prepends give the order (xOut, stab), (xIn, stab), (xIn, place), a path that runs
      // along the stab between the two columns.
      row.addFirst(new Point(xIn, place));
      row.addFirst(new Point(xIn, stab));
      row.addFirst(new Point(xOut, stab));

      // release the former source vertex
      graph.removeNode(source);
      current = current.next();
      if (OUT != 0) break;
    }
  }

  /**
   * Routes the edges of the lane that end at the given vertex via the given
   * place and a stab reserved in the lane, and sets their end points.
   */
  private void routeLeftwardWithTail(Vertex vertex, Lane lane, double place) {
    final boolean NULL = Guard.BAZAR;
    final int OUT = Guard.FORIN;

    ListCell current = lane.elements.firstCell();

    while (current != null) {

      // update to the next edge
      Edge edge = (Edge) current.value();

      NameList pts = pointsFor(edge);

      // reserve a stab in the lane
      double nextStab = lane.reserveNext();
      double stab = lane.outwardOffset(0.0, nextStab);

      Vertex target = edge.target();
      double xIn = graph.getTargetPoint(edge).x;

      // set the endpoints to (*,vertex)
      graph.changeEdge(edge, edge.source(), vertex);

      // do the routing
      double xOut;
      if (!NULL && !hasEndArrow(edge)) {
        Point pt = lane.next(lane.current(), 0.0);
        graph.setTargetPoint(edge, pt);
        xOut = pt.x;
      } else {
        if (!NULL) {
          graph.setTargetPointRel(edge, (Point) auxRightMap.get(edge));
        }
        xOut = graph.getTargetPoint(edge).x;
        if (NULL) {
          if (OUT != 0) break;
          continue;
        }
        if (OUT != 0) {
          Point pt = lane.next(lane.current(), 0.0);
          graph.setTargetPoint(edge, pt);
          xOut = pt.x;
        }
      }

      // The appended order (xIn, place), (xIn, stab), (xOut, stab) ends on the stab row at the new
      // end column.
      pts.add(new Point(xIn, place));
      pts.add(new Point(xIn, stab));
      pts.add(new Point(xOut, stab));

      // release the former target vertex
      graph.removeNode(target);
      current = current.next();
      if (OUT != 0) break;
    }
  }


  /**
   * Returns the point list stored for the edge, creating it on first access.
   */
  private NameList pointsFor(Edge edge) {
    // access the property map repository
    NameList points = (NameList) attributes.get(edge);
    if (Guard.BAZAR)
      return points;
    // optionally, create a new data structure
    if (points == null) {
      // The list is created once and stored, so later calls for the same edge add to the same
      // list.
      points = new NameList();
      attributes.put(edge, points);
    }
    return points;
  }

  /**
   * Assigns lane positions to the edge ends at the vertex that have no active arrow.
   */
  private void placeSegments(Lane lane, Vertex vertex) {
    boolean BAR = Guard.BAZAR;
    int HELL = Guard.FORIN;
    int marked = 0;

    ListCell cell = lane.elements.firstCell();
    while (cell != null) {
      Edge edge = (Edge) cell.value();
      // An edge is flagged here only if it was unflagged, and only that flag is cleared
      // afterwards. Flags set before this call survive.
      int flagged = graph.isFlagged(edge) ? 1 : 0;

      if (!BAR) {
        if (flagged == 0) {
          graph.markFlag(edge);
          flagged = 1;
          marked = flagged;
        }
      } else {
        marked = flagged;
      }

      int state;
      // handle the end of the edge that lies at the vertex
      sides: {
        // An edge leaving the vertex gets its start point from the lane unless its start arrow is
        // active. Otherwise its end side is checked.
        if (edge.source() == vertex) {
          state = hasStartArrow(edge) ? 1 : 0;
          if (BAR) break sides;
          if (state != 0) {
            state = marked;
            break sides;
          }
          graph.setSourcePoint(edge, lane.next(lane.current(), 0.0));
          if (HELL == 0) {
            state = marked;
            break sides;
          }
        }
        state = hasEndArrow(edge) ? 1 : 0;
        if (!BAR) {
          if (state == 0)
            graph.setTargetPoint(edge, lane.next(lane.current(), 0.0));
          state = marked;
        }
      }
      if (!BAR) {
        if (state != 0) {
          marked = 0;
          // remove the temporary mark again
          graph.clearFlag(edge);
        }
        cell = cell.next();
        state = HELL;
      }
      if (state != 0) break;
    }
  }

  /**
   * Spreads the edge ends at the vertex over the lane, between the ends
   * that have an active arrow.
   */
  private void spreadSegments(Lane lane, Vertex vertex) {
    boolean BAR = Guard.BAZAR;
    int FRD = Guard.FORIN;

    // initialize borders
    int n = lane.elements.size();
    if (!BAR) {
      if (n < 1)
        return;
      n = 1;
    }
    // The array exists only so that findAnchor can return its skip count; one slot is enough.
    int[] d = new int[n];
    double[] page = new double[2];
    double l = lane.begin;
    double r = lane.end();

    // the first group reaches up to the first end with an active arrow
    ListCell before = null;
    ListCell after = findAnchor(lane.elements.firstCell(), vertex, d);
    // Without an anchor, d[0] counts every cell, and one step fewer spreads them from the lane
    // begin to its end. For example, 4 free ends give 3 steps of (end - begin)/3. With an anchor
    // after 2 free ends there are 2 steps, and the anchor sits at page[1].
    n = d[0] - ((after != null) ? 0 : 1);
    // get spreading bounds
    page[0] = l;
    page[1] = r;
    computeSpan(before, after, lane, vertex, page);
    int marked = n;
    if (!BAR) {
      if (n > 0)
        lane.step = (page[1] - page[0]) / (double) n;
      lane.setBase(page[0]);
      marked = 0;
    }

    ListCell cell = lane.elements.firstCell();
    while (cell != null) {
      Edge edge = (Edge) cell.value();
      int flagged = graph.isFlagged(edge) ? 1 : 0;

      if (!BAR) {
        if (flagged == 0) {
          graph.markFlag(edge);
          flagged = 1;
          marked = flagged;
        }
      } else {
        marked = flagged;
      }

      int state;
      // handle the end of the edge that lies at the vertex
      sides: {
        if (edge.source() == vertex) {
          state = hasStartArrow(edge) ? 1 : 0;
          if (!BAR) {
            if (state != 0) {
              before = cell;
              after = findAnchor(cell.next(), vertex, d);
              // Example: two arrowless ends before the next anchor give 2 + 1 + 1 - 1 = 3 steps,
              // so the free ends land at span/3 and 2·span/3 and the anchor at the far bound.
              int count = d[0] + ((before != null) ? 1 : 0) + ((after != null) ? 1 : 0) - 1;
              page[0] = l;
              page[1] = r;
              computeSpan(before, after, lane, vertex, page);
              if (count <= 0) {
                state = marked;
                break sides;
              }
              lane.step = (page[1] - page[0]) / count;
              // The base starts one step past the anchor at page[0], so no free end lands on the
              // anchor itself.
              lane.setBase(page[0] + lane.step);
              if (FRD == 0) {
                state = marked;
                break sides;
              }
            }
            graph.setSourcePoint(edge, lane.next(lane.current(), 0.0));
            state = FRD;
          }
          if (BAR) break sides;
          if (state == 0) {
            state = marked;
            break sides;
          }
        }
        if (!BAR) {
          if (hasEndArrow(edge)) {
            before = cell;
            after = findAnchor(cell.next(), vertex, d);
            // If no later anchor exists, d[0] is the number of remaining cells and the step ends
            // the last free end at the lane end.
            int count = d[0] + ((before != null) ? 1 : 0) + ((after != null) ? 1 : 0) - 1;
            page[0] = l;
            page[1] = r;
            computeSpan(before, after, lane, vertex, page);
            // A count of zero means two anchors are adjacent, so there is nothing to spread and no
            // division by zero.
            if (count > 0) {
              lane.step = (page[1] - page[0]) / count;
              lane.setBase(page[0] + lane.step);
              if (FRD != 0) {
                graph.setTargetPoint(edge, lane.next(lane.current(), 0.0));
              }
            }
          } else {
            graph.setTargetPoint(edge, lane.next(lane.current(), 0.0));
          }
        } else {
          graph.setTargetPoint(edge, lane.next(lane.current(), 0.0));
        }
        state = marked;
      }
      if (!BAR) {
        if (state != 0) {
          marked = 0;
          // remove the temporary mark again
          graph.clearFlag(edge);
        }
        cell = cell.next();
        state = FRD;
      }
      if (state != 0) break;
    }
  }

  /**
   * Computes the lane offsets of the ends at the vertex of the edges in the
   * given cells; p[0] receives the one of prev, p[1] the one of next.
   */
  private void computeSpan(ListCell prev, ListCell next, Lane lane, Vertex vertex, double[] p) {
    boolean flag = Guard.BAZAR;

    // An absent neighbour leaves its slot untouched, so callers preset p[0] and p[1] to the lane
    // bounds before calling.
    Object current = next;
    if (!flag) {
      if (current != null) {
        Edge edge = (Edge) next.value();
        Point pte = vertex == edge.source() ? graph.getSourcePoint(edge) : graph.getTargetPoint(edge);
        p[1] = lane.offsetX(pte.x, pte.y);
      }
      current = prev;
    }
    if (!flag) {
      if (current == null) return;
      current = prev.value();
    }

    Edge edge1 = (Edge) current;
    Point pt = vertex == edge1.source() ? graph.getSourcePoint(edge1) : graph.getTargetPoint(edge1);

    p[0] = lane.offsetX(pt.x, pt.y);
  }

  /**
   * Finds the first cell from the given one whose edge has an active arrow at
   * the vertex; d[0] receives the number of cells skipped.
   */
  private ListCell findAnchor(ListCell cell, Vertex vertex, int[] d) {
    boolean flag = Guard.BAZAR;

    Object current = cell;
    if (!flag) {
      // An empty list yields no anchor and a count of zero.
      if (current == null) {
        d[0] = 0;
        return null;
      }
      current = cell.value();
    }
    Edge edge = (Edge) current;
    boolean flag2 = vertex == edge.source() ? hasStartArrow(edge) : hasEndArrow(edge);
    int j = flag2 ? 1 : 0;
    if (!flag) {
      if (flag2) {
        d[0] = 0;
        return cell;
      }
      j = 0;
    }

    // Counts the cells passed. When the list ends without an anchor, d[0] is the number of cells
    // from the start cell to the end.
    while (!flag2) {

      cell = cell.next();
      j++;

      Object value = cell;
      if (!flag) {
        if (value == null) {
          d[0] = j;
          return null;
        }
        value = cell.value();
      }
      Edge e = (Edge) value;
      flag2 = vertex == e.source() ? hasStartArrow(e) : hasEndArrow(e);
      if (flag2) {
        d[0] = j;
        return cell;
      }
    }
    return null;
  }

  /**
   * Returns the arcs of the constraint solver.
   */
  public ArcList getBounds(){
    return compactor.getArcs();
  }

  /**
   * Returns the style of the edge end that determines the side of <code>vertex</code>.
   */
  private PortConstraintFactory styleFor(Vertex vertex){
    // A forward link decides by the start style of its first edge. Anything else uses the end
    // style of its second edge.
    if (!Guard.BAZAR && isForwardLink(vertex))
      return startStyle(vertex.firstEdge());
    return endStyle(vertex.secondEdge());
  }

  PortConstraintFactory startStyle(Edge edge){
    Object style = leftMap;
    if (!Guard.BAZAR) {
      // Without a leftMap every edge has the default style. With a map, an edge missing from it
      // yields null, which hasStartArrow treats as no arrow.
      if (style == null) return defaultStyle;
      style = leftMap.get(edge);
    }
    return (PortConstraintFactory) style;
  }

  PortConstraintFactory endStyle(Edge edge){
    Object style = endStyles;
    if (!Guard.BAZAR) {
      // Without an endStyles map every edge has the none style. A missing entry yields null, which
      // hasEndArrow reads as inactive.
      if (style == null) return noneStyle;
      style = endStyles.get(edge);
    }
    return (PortConstraintFactory) style;
  }

  /**
   * Tells whether the start arrow is turned on for edge.
   */
  private boolean hasStartArrow(Edge edge){
    boolean flag = Guard.BAZAR;
    if (edge == null) return false;
    PortConstraintFactory PCF = startStyle(edge);
    if (!flag){
      if (PCF == null) return false;
    }

    boolean active = PCF.isStrong();

    if (flag) return active;
    if (active) return true;
    return false;
  }

  /**
   * Tells whether the end arrow is turned on for edge.
   */
  private boolean hasEndArrow(Edge edge){
    boolean flag = Guard.BAZAR;
    if (edge == null) return false;
    PortConstraintFactory PCF = endStyle(edge);
    if (!flag){
      if (PCF == null) return false;
    }

    boolean active = PCF.isStrong();

    if (flag) return active;
    if (active) return true;
    return false;
  }

  private boolean isForwardLink(Vertex vertex) {
    int bits = vertex.getForwardBits();
    if (!Guard.BAZAR) {
      // Only a value of exactly 1 counts as a forward link, so 3 gives false even though its low
      // bit is set.
      bits = bits == 1 ? 1 : 0;
    }
    return (bits & 1) != 0;
  }

  private boolean isBackwardLink(Vertex vertex){
    int bits = vertex.getBackwardBits();
    if (!Guard.BAZAR) {
      // Only a value of exactly 1 counts, as in isForwardLink.
      bits = bits == 1 ? 1 : 0;
    }
    return (bits & 1) != 0;
  }

}
