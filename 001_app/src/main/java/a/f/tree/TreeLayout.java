/*
 * Builds a tree layout one vertex at a time. For each vertex it places the contours of the child
 * subtrees next to each other on a shared baseline, then moves the vertex's own shape to the other
 * side of that baseline according to the alignment, and merges everything into one contour. Edge
 * routing follows from the same pass: clearNode empties each child edge, layoutChild and
 * setConnectorPoints add bus or single-bend points, and drawConnector adds points toward the
 * parent. The orientation, alignment, layoutMode and spacing fields are shared mutable settings
 * that every step reads, and the static node comparators order edges along the packing axis.
 */
package a.f.tree;

import app.geom.Point;
import diagram.geom.Border;
import app.graph.Edge;
import app.graph.Vertex;
import app.chart.label.LayoutContext;
import app.chart.label.NodeBox;
import app.chart.label.PathBuilder;
import app.chart.label.PortConstraintFactory;
import app.reflect.Numbers;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

/**
 * Relies on TreeLayoutBase for the graph field and the shape helpers createNodeShape and
 * getSubtreeShape; every setting below is read while layoutNode runs.
 */
public class TreeLayout
    extends TreeLayoutBase
    implements LayoutOption, Cloneable {

  /**
   * Several alignment constants share a value (ALIGN_NONE and ALIGN_START are 0, ALIGN_TOP and
   * ALIGN_END are 1), and layoutNode switches on the raw numbers, so only the number decides the
   * result. The constructors also pass ALIGN_TOP as the layout mode, where 1 selects bus routing.
   */
  public static final byte ALIGN_TOP = 1;
  public static final byte ALIGN_BOTTOM = 3;
  public static final byte ALIGN_CENTER = 2;
  public static final byte ALIGN_NONE = 0;
  public static final byte ALIGN_START = 0;
  public static final byte ALIGN_END = 1;
  public static final byte ALIGN_MIDDLE = 2;
  public static final byte ALIGN_JUSTIFY = 3;
  public static final byte ALIGN_FILL = 4;
  public static final byte ALIGN_STRETCH = 5;
  public static final byte ALIGN_WRAP = 6;
  public static final byte ALIGN_FLOW = 7;
  public static final byte ROOT_TOP = 1;
  public static final byte ROOT_BOTTOM = 2;
  public static final byte ROOT_LEFT = 3;
  public static final byte ROOT_RIGHT = 4;

  private static final int ROLE_FIRST = 0;
  private static final int ROLE_SECOND = 1;
  private static final int ROLE_THIRD = 2;
  private static final int ROLE_FOURTH = 3;

  /**
   * These act as spacings, not node sizes: in orientations 0 and 2, nodeWidth is the gap between
   * the parent and its children and nodeHeight is the gap between neighbouring subtrees; in the
   * other orientations the two roles swap.
   */
  private double nodeWidth;
  private double nodeHeight;
  /**
   * In layout mode 1 these are the least distances the bus keeps from the two ends of the
   * parent-child gap; together with the slope they can widen that gap beyond the node spacing.
   */
  private double marginTop;
  private double marginBottom;
  /**
   * The slanted run of the bus is the largest sideways offset between a source port and its child
   * connector, times spacingRatio, but at least minSpacing; it is 0 when every port lines up with
   * its child.
   */
  private double spacingRatio;
  private double minSpacing;
  /**
   * Orientations 0 and 2 pack children along x; any other value stacks them along y. Within each
   * branch, orientation 0 (along x) or 1 (along y) selects the anchor side, which flips the sign
   * of every move across the baseline.
   */
  private byte orientation = 0;
  private byte alignment = 1;
  /**
   * 1 routes edges over a bus, 2 gives each edge one bend, 3 leaves edge paths untouched and makes
   * getConnectorDirection return -2, and any other value clears the bends without adding new ones.
   */
  private byte layoutMode = ALIGN_TOP;
  /**
   * Both instances are shared by every TreeLayout. descendingComparator is built with horizontal
   * false, so it compares center x; ascendingComparator compares center y.
   */
  private static final Comparator ascendingComparator = new NodeComparator(true);
  private static final Comparator descendingComparator = new NodeComparator(false);

  /**
   * Defaults are orientation 0, alignment 2 (which falls into the centring default case), bus mode
   * 1, both spacings 40, and all margins and slope factors 0.
   */
  public TreeLayout() {
    this((byte) 0, ALIGN_MIDDLE, ALIGN_TOP, 40, 40);
  }

  public TreeLayout(byte treeOrientation,
                    double nodeWidth, double nodeHeight) {
    this(treeOrientation, ALIGN_MIDDLE, ALIGN_TOP, nodeWidth, nodeHeight);
  }

  public TreeLayout(byte treeOrientation,
                    byte treeAlignment,
                    double nodeWidth, double nodeHeight) {
    this(treeOrientation, treeAlignment, ALIGN_TOP, nodeWidth, nodeHeight);
  }

  public TreeLayout(byte treeOrientation,
                    byte treeAlignment, byte treeRoot,
                    double nodeWidth, double nodeHeight) {
    this(treeOrientation, treeAlignment, treeRoot,
         nodeWidth, nodeHeight,
         0, 0, 0, 0);
  }

  /**
   * Every other constructor ends up here, so the initial values written on the orientation,
   * alignment and layoutMode fields are always overwritten. treeRoot becomes layoutMode;
   * siblingSpacingFactor and optSiblingSpacing become spacingRatio and minSpacing.
   */
  public TreeLayout(byte treeOrientation,
                    byte treeAlignment, byte treeRoot,
                    double nodeWidth, double nodeHeight,
                    double marginHead, double marginTail,
                    double siblingSpacingFactor, double optSiblingSpacing) {
    this.orientation = treeOrientation;
    this.alignment = treeAlignment;
    this.layoutMode = treeRoot;
    this.nodeWidth = nodeWidth;
    this.nodeHeight = nodeHeight;
    this.marginTop = marginHead;
    this.marginBottom = marginTail;
    this.spacingRatio = siblingSpacingFactor;
    this.minSpacing = optSiblingSpacing;
  }

  /**
   * Lays out the specified node and its children.
   */
  protected SubtreeLayouter.ContourPath layoutNode(Vertex vertex, byte parentOrigin) {
    // nb is looked up once and reused for every child's layoutChild call and for the connector to
    // the parent.
    NodeBox nb = graph.getNodeBox((Object) vertex);
    SubtreeLayouter.ContourPath cp;
    if (vertex.outDegree() == 0) {
      cp = createNodeShape(vertex);
    } else {
      SubtreeLayouter.ContourPath children = null;
      cp = createNodeShape(vertex);
      // The anchor move below shifts cp only across the packing axis, so b's coordinates along
      // that axis still describe the parent when the alignment offsets are computed from them.
      Rectangle2D b = cp.getBounds();
      // slope, busStart and busEnd stay 0 unless layoutMode is 1; they are passed to layoutChild
      // for every child either way.
      double slope = 0;
      double busStart = 0;
      double busEnd = 0;
      if (isHorizontal()) {
        // This border spans the whole x range at 0 and serves as the baseline. Each child contour
        // is pushed against it from one side, and the parent is set from the other side with
        // nodeWidth as the offset.
        Border s2 = new Border(-Double.MAX_VALUE, Double.MAX_VALUE, 0.0);
        boolean anchor = orientation == 0;
        Border seq = null;
        // connector x of the middle child (or the mean of the two middle children)
        double center = 0;
        int childIndex = 0;
        // An odd count picks the true middle child, an even count the lower of the two middle
        // ones. For example, 3 children give index 1, and 4 children also give 1, with index 2
        // then averaged in.
        int middleChildIndex = vertex.outDegree() % 2 == 1
            ? (vertex.outDegree() - 1) / 2
            : vertex.outDegree() / 2 - 1;
        boolean even = vertex.outDegree() % 2 == 0;
        if (anchor) {
          cp.move(0.0, cp.getBorder(2).distanceTo(s2) - nodeWidth);
        } else {
          cp.move(0.0, -s2.distanceTo(cp.getBorder(0)) + nodeWidth);
        }
        // range of the source port coordinates, starting at the node center
        double minPort = graph.getCenterY(vertex);
        double maxPort = minPort;
        // ds[i] holds child i's connector x in out-edge order. The bus estimate later walks the
        // root's out-edges and pairs them with ds by index, so both walks must visit the edges in
        // the same order.
        double[] ds = new double[vertex.outDegree()];
        for (Edge edge = vertex.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
          SubtreeLayouter.ContourPath cp2 = getSubtreeShape(edge.target());
          Point q = graph.getSourcePoint(edge);
          if (minPort > q.getY()) {
            minPort = q.getY();
          }
          if (maxPort < q.getY()) {
            maxPort = q.getY();
          }
          // Children are placed on the opposite side of the baseline from the parent, which is why
          // this test is the negation of the parent's.
          if (!anchor) {
            cp2.move(0.0, cp2.getBorder(2).distanceTo(s2));
          } else {
            cp2.move(0.0, -s2.distanceTo(cp2.getBorder(0)));
          }
          cp2.setConnector(cp2.getConnectorX(), cp2.getConnectorY(), cp2.getConnectorX(), 0.0);
          // The first child starts the packing front seq. Each later child is shifted along x so
          // that nodeHeight separates its border 3 from the merged front, and its border 1 then
          // joins the front. As a result, every subtree follows all earlier ones with that gap.
          if (seq == null) {
            seq = cp2.getBorder(1);
          } else {
            cp2.move(-seq.distanceTo(cp2.getBorder(3)) + nodeHeight, 0.0);
            seq.merge(cp2.getBorder(1));
          }
          ds[childIndex] = cp2.getConnectorX();
          if (children == null) {
            children = cp2;
          } else {
            children.mergeWith(cp2);
          }
          if (even) {
            if (childIndex == middleChildIndex) {
              center = cp2.getConnectorX();
            } else if (childIndex == middleChildIndex + 1) {
              center = (center + cp2.getConnectorX()) * 0.5;
            }
          } else if (childIndex == middleChildIndex) {
            center = cp2.getConnectorX();
          }
          // Old bends of the edge are dropped here; new points are added later by layoutChild,
          // after the parent's position is final.
          clearNode(null, cp2, edge);
          childIndex++;
        }

        double aligningOffset;
        double shiftDown = 0.0;
        // Moves the parent along x relative to the packed children. 0 and 7 place it before their
        // min x with a nodeHeight gap, 1 aligns the min x values, 3 centres it on the middle
        // connector(s), 4 aligns the max x values, 5 and 6 place it after their max x with the
        // gap, and any other value centres it on the children's extent. Example for the default
        // case: children spanning 0..200 and parent bounds 80..120 give 100 - 100 = 0.
        switch (alignment) {
          case 0:
            aligningOffset = children.getMinX() - b.getMaxX() - nodeHeight;
            break;
          case 1:
            aligningOffset = children.getMinX() - b.getX();
            break;
          case 3:
            aligningOffset = center - b.getCenterX();
            break;
          case 4:
            aligningOffset = children.getMaxX() - b.getMaxX();
            break;
          case 5:
            aligningOffset = children.getMaxX() - b.getMinX() + nodeHeight;
            break;
          // Alignments 6 and 7 also shift the parent across the baseline by the negated coordinate
          // from mirrorOffset, minus half nodeWidth on the anchor side and plus it otherwise.
          // Example: orientation 0, mode 2, maxPort 60 and nodeWidth 40 give -60 - 20 = -80.
          case 6:
            aligningOffset = children.getMaxX() - b.getMinX() + nodeHeight;
            if (anchor) {
              shiftDown = mirrorOffset(graph.getCenterY(vertex), minPort, maxPort) - nodeWidth * 0.5;
            } else {
              shiftDown = mirrorOffset(graph.getCenterY(vertex), minPort, maxPort) + nodeWidth * 0.5;
            }
            break;
          case 7:
            aligningOffset = children.getMinX() - b.getMaxX() - nodeHeight;
            if (anchor) {
              shiftDown = mirrorOffset(graph.getCenterY(vertex), minPort, maxPort) - nodeWidth * 0.5;
            } else {
              shiftDown = mirrorOffset(graph.getCenterY(vertex), minPort, maxPort) + nodeWidth * 0.5;
            }
            break;
          default:
            aligningOffset = (children.getMaxX() + children.getMinX()) * 0.5 - b.getCenterX();
            break;
        }
        cp.move(aligningOffset, shiftDown);

        // estimating the space needed for the bus between parent and children
        if (layoutMode == 1) {
          double maxSpacing = 0.0;
          int index = 0;
          for (Edge edge = cp.getRoot().firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
            maxSpacing = Math.max(maxSpacing, Math.abs(graph.getSourcePoint(edge).x - ds[index]));
            index++;
          }
          slope = maxSpacing > 0.0 ? Math.max(maxSpacing * spacingRatio, minSpacing) : 0.0;
          double halfSpacing = Math.max(nodeWidth, slope + marginTop + marginBottom);
          if (anchor) {
            cp.move(0.0, -halfSpacing + nodeWidth);
            double busCenter = (-halfSpacing
                + Math.min(halfSpacing - marginBottom - slope, Math.max((halfSpacing - slope) * 0.5, marginTop))
                + -Math.min(halfSpacing - marginTop - slope, Math.max((halfSpacing - slope) * 0.5, marginBottom))) * 0.5;
            busEnd = busCenter - slope * 0.5;
            busStart = busCenter + slope * 0.5;
          } else {
            cp.move(0.0, halfSpacing - nodeWidth);
            double shiftUp = halfSpacing
                - Math.min(halfSpacing - marginBottom - slope, Math.max((halfSpacing - slope) * 0.5, marginTop));
            double busCenter = (Math.min(halfSpacing - marginTop - slope, Math.max((halfSpacing - slope) * 0.5, marginBottom))
                + shiftUp) * 0.5;
            busEnd = busCenter + slope * 0.5;
            busStart = busCenter - slope * 0.5;
          }
        }
        // Children are merged only after the parent's final position is set, so the returned
        // contour covers both at their final places.
        cp.mergeWith(children);
      } else {
        // Same steps with the axes swapped: the baseline is x 0, children stack along y with
        // nodeWidth between them, the parent sits nodeHeight away in x, and orientation 1 selects
        // the anchor side.
        boolean anchor = orientation == 1;
        Border s2 = new Border(-Double.MAX_VALUE, Double.MAX_VALUE, 0.0);
        Border s1 = null;
        // connector y of the middle child (or the mean of the two middle children)
        double center = 0;
        int childIndex = 0;
        // Same middle-child rule as the other branch; for example, 5 children give index 2.
        int middle = vertex.outDegree() % 2 == 1
            ? (vertex.outDegree() - 1) / 2
            : vertex.outDegree() / 2 - 1;
        boolean even = vertex.outDegree() % 2 == 0;
        if (anchor) {
          cp.move(-s2.distanceTo(cp.getBorder(3)) + nodeHeight, 0.0);
        } else {
          cp.move(cp.getBorder(1).distanceTo(s2) - nodeHeight, 0.0);
        }
        // range of the source port coordinates, starting at the node center
        double minPort = graph.getCenterX(vertex);
        double maxPort = minPort;
        double[] ds = new double[vertex.outDegree()];
        for (Edge edge = vertex.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
          SubtreeLayouter.ContourPath cp2 = getSubtreeShape(edge.target());
          Point q = graph.getSourcePoint(edge);
          if (minPort > q.getX()) {
            minPort = q.getX();
          }
          if (maxPort < q.getX()) {
            maxPort = q.getX();
          }
          if (!anchor) {
            cp2.move(-s2.distanceTo(cp2.getBorder(3)), 0.0);
          } else {
            cp2.move(cp2.getBorder(1).distanceTo(s2), 0.0);
          }
          // The connector's end is moved onto the baseline x 0, keeping its y.
          cp2.setConnector(cp2.getConnectorX(), cp2.getConnectorY(), 0.0, cp2.getConnectorY());
          if (s1 == null) {
            s1 = cp2.getBorder(2);
          } else {
            // Later children are shifted along y until nodeWidth separates them from the merged
            // border 2 of the earlier ones.
            cp2.move(0.0, -s1.distanceTo(cp2.getBorder(0)) + nodeWidth);
            s1.merge(cp2.getBorder(2));
          }
          ds[childIndex] = cp2.getConnectorY();
          if (children == null) {
            children = cp2;
          } else {
            children.mergeWith(cp2);
          }
          if (even) {
            if (childIndex == middle) {
              center = cp2.getConnectorY();
            } else if (childIndex == middle + 1) {
              center = (center + cp2.getConnectorY()) * 0.5;
            }
          } else if (childIndex == middle) {
            center = cp2.getConnectorY();
          }
          clearNode(null, cp2, edge);
          childIndex++;
        }

        double shiftDown;
        double shiftX = 0.0;
        // Same alignment cases, measured along y with nodeWidth as the gap. In both cases 6 and 7,
        // mirrorSide's value is increased by half nodeHeight on the anchor side and decreased by
        // it otherwise.
        switch (alignment) {
          case 0:
            shiftDown = children.getMinY() - b.getMaxY() - nodeWidth;
            break;
          case 1:
            shiftDown = children.getMinY() - b.getY();
            break;
          case 3:
            shiftDown = center - b.getCenterY();
            break;
          case 4:
            shiftDown = children.getMaxY() - b.getMaxY();
            break;
          case 5:
            shiftDown = children.getMaxY() - b.getMinY() + nodeWidth;
            break;
          case 6:
            shiftDown = children.getMaxY() - b.getMinY() + nodeWidth;
            if (!anchor) {
              shiftX = mirrorSide(graph.getCenterX(vertex), minPort, maxPort) - nodeHeight * 0.5;
            } else {
              shiftX = mirrorSide(graph.getCenterX(vertex), minPort, maxPort) + nodeHeight * 0.5;
            }
            break;
          case 7:
            shiftDown = children.getMinY() - b.getMaxY() - nodeWidth;
            if (anchor) {
              shiftX = mirrorSide(graph.getCenterX(vertex), minPort, maxPort) + nodeHeight * 0.5;
            } else {
              shiftX = mirrorSide(graph.getCenterX(vertex), minPort, maxPort) - nodeHeight * 0.5;
            }
            break;
          default:
            shiftDown = (children.getMaxY() + children.getMinY()) * 0.5 - b.getCenterY();
            break;
        }
        cp.move(shiftX, shiftDown);

        // estimating the space needed for the bus between parent and children
        if (layoutMode == 1) {
          double maxSpacing = 0.0;
          int index = 0;
          for (Edge edge = cp.getRoot().firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
            maxSpacing = Math.max(maxSpacing, Math.abs(graph.getSourcePoint(edge).y - ds[index]));
            index++;
          }
          slope = maxSpacing > 0.0 ? Math.max(maxSpacing * spacingRatio, minSpacing) : 0.0;
          double halfSpacing = Math.max(nodeHeight, slope + marginTop + marginBottom);
          if (!anchor) {
            cp.move(-halfSpacing + nodeHeight, 0.0);
            double busCenter = (-halfSpacing
                + Math.min(halfSpacing - marginBottom - slope, Math.max((halfSpacing - slope) * 0.5, marginTop))
                + -Math.min(halfSpacing - marginTop - slope, Math.max((halfSpacing - slope) * 0.5, marginBottom))) * 0.5;
            busEnd = busCenter - slope * 0.5;
            busStart = busCenter + slope * 0.5;
          } else {
            cp.move(halfSpacing - nodeHeight, 0.0);
            double shiftUp = halfSpacing
                - Math.min(halfSpacing - marginBottom - slope, Math.max((halfSpacing - slope) * 0.5, marginTop));
            double busCenter = (Math.min(halfSpacing - marginTop - slope, Math.max((halfSpacing - slope) * 0.5, marginBottom))
                + shiftUp) * 0.5;
            busEnd = busCenter + slope * 0.5;
            busStart = busCenter - slope * 0.5;
          }
        }
        cp.mergeWith(children);
      }
      // Runs after every child edge was cleared in the loop above, so each path starts empty
      // before its bus or bend points are added.
      for (Edge e = vertex.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        layoutChild(nb, getSubtreeShape(e.target()), e, busStart, busEnd);
        cp.attachEdge(graph, e);
      }
    }
    // Only a vertex with an incoming edge gets a connector, and only its first in-edge is used.
    // parentOrigin passes through unchanged as drawConnector's direction code.
    if (vertex.firstInEdge() != null) {
      PathBuilder builder = graph.getPath((Object) vertex.firstInEdge());
      drawConnector(graph, vertex, nb, cp, vertex.firstInEdge(), builder, parentOrigin);
    }
    return cp;
  }

  /**
   * Any value other than 0 and 2, including values outside 0..3, goes to the along-y branch.
   */
  private boolean isHorizontal() {
    return orientation == 0 || orientation == 2;
  }

  /**
   * Returns the negated coordinate that alignments 6 and 7 line up with: the node center in bus
   * mode, otherwise the largest port for orientation 0 and the smallest for orientation 2.
   * Example: ports from 30 to 70, orientation 2 and mode 2 give -30.
   */
  private double mirrorOffset(double center, double min, double max) {
    if (layoutMode == 1) {
      return -center;
    }
    switch (orientation) {
      case 0:
        return -max;
      case 2:
        return -min;
      default:
        return -center;
    }
  }

  /**
   * Counterpart for the along-y branch: the center in bus mode, otherwise the smallest port x for
   * orientation 1 and the largest for orientation 3.
   */
  private double mirrorSide(double center, double min, double max) {
    if (layoutMode == 1) {
      return -center;
    }
    switch (orientation) {
      case 1:
        return -min;
      case 3:
        return -max;
      default:
        return -center;
    }
  }

  /**
   * Adds the connector points from the node towards its parent,
   * depending on the orientation, the direction and the allowed port sides.
   */
  protected void drawConnector(LayoutContext context, Vertex src,
                               NodeBox sb, SubtreeLayouter.ContourPath sp, Edge e,
                               PathBuilder rr,
                               byte alignVertical) {
    // -2 is what getConnectorDirection returns in mode 3. -1 also adds no point and skips
    // finishConnector, because the block below runs only for other codes.
    if (alignVertical == -2) {
      return;
    }
    if (alignVertical != -1) {
      PortConstraintFactory sides = PortConstraintFactory.getTargetSides(context, e);
      // With no target sides, PortConstraintFactory.create((byte) 0) is used, so the side checks
      // below always have an object to query.
      if (sides == null) {
        sides = PortConstraintFactory.create((byte) 0);
      }
      // right and bottom edge of the node
      double x = sb.getX() + sb.getWidth();
      double y = sb.getY() + sb.getHeight();
      double hspacing = nodeWidth * 0.5;
      double vspacing = nodeHeight * 0.5;
      double shx = nodeWidth * 0.25;
      double shy = nodeHeight * 0.25;
      // For each orientation and direction code, the first allowed side in the order written wins
      // and adds one or two points, and a side not tested in that case adds nothing. Codes that
      // share a branch then add two extra points along the contour's edge.
      switch (orientation) {
        case 0:
          switch (alignVertical) {
            case 0:
              if (sides.isEast()) {
                sp.addConnectorPoint(x + vspacing, sp.getConnectorY());
              } else if (sides.isSouth()) {
                sp.addConnectorPoint(sp.getConnectorX(), y + shx);
                sp.addConnectorPoint(sb.getX() - vspacing, sp.getConnectorY());
              } else if (sides.isWest()) {
                sp.addConnectorPoint(sb.getX() - vspacing, sp.getConnectorY());
              }
              break;
            case 1:
              if (sides.isNorth()) {
                sp.addConnectorPoint(sp.getConnectorX(), sb.getY() - hspacing);
              } else if (sides.isSouth()) {
                sp.addConnectorPoint(sp.getConnectorX(), y + shx);
              } else if (sides.isWest()) {
                sp.addConnectorPoint(sb.getX() - vspacing, sp.getConnectorY());
                sp.addConnectorPoint(sp.getConnectorX(), sp.getMinY() - hspacing);
              }
              break;
            case 2:
            case 3:
              if (sides.isEast()) {
                sp.addConnectorPoint(x + vspacing, sp.getConnectorY());
                sp.addConnectorPoint(sp.getConnectorX(), sp.getMinY() - hspacing);
              } else if (sides.isNorth()) {
                sp.addConnectorPoint(sp.getConnectorX(), sb.getY() - hspacing);
              } else if (sides.isSouth()) {
                sp.addConnectorPoint(sp.getConnectorX(), y + shx);
              }
              // Only code 2 continues to vspacing before the contour's min x and then to its max
              // y.
              if (alignVertical == 2) {
                sp.addConnectorPoint(sp.getMinX() - vspacing, sp.getConnectorY());
                sp.addConnectorPoint(sp.getMinX() - vspacing, sp.getMaxY());
              }
              break;
            default:
              break;
          }
          break;
        case 1:
          switch (alignVertical) {
            case 0:
            case 3:
              if (sides.isEast()) {
                sp.addConnectorPoint(sp.getMaxX() + vspacing, sp.getConnectorY());
              } else if (sides.isSouth()) {
                sp.addConnectorPoint(sp.getConnectorX(), y + hspacing);
                sp.addConnectorPoint(sp.getMaxX() + vspacing, sp.getConnectorY());
              } else if (sides.isWest()) {
                sp.addConnectorPoint(sb.getX() - shy, sp.getConnectorY());
              }
              // Code 3 also adds a point hspacing beyond min y at the connector x and one at min x
              // on that level.
              if (alignVertical == 3) {
                sp.addConnectorPoint(sp.getConnectorX(), sp.getMinY() - hspacing);
                sp.addConnectorPoint(sp.getMinX(), sp.getMinY() - hspacing);
              }
              break;
            case 1:
              if (sides.isNorth()) {
                sp.addConnectorPoint(sp.getConnectorX(), sb.getY() - hspacing);
              } else if (sides.isSouth()) {
                sp.addConnectorPoint(sp.getConnectorX(), y + hspacing);
              } else if (sides.isWest()) {
                sp.addConnectorPoint(sb.getX() - shy, sp.getConnectorY());
                sp.addConnectorPoint(sp.getConnectorX(), sb.getY() - hspacing);
              }
              break;
            case 2:
              if (sides.isEast()) {
                sp.addConnectorPoint(sp.getMaxX() + vspacing, sp.getConnectorY());
              } else if (sides.isNorth()) {
                sp.addConnectorPoint(sp.getConnectorX(), sb.getY() - hspacing);
                sp.addConnectorPoint(sp.getMaxX() + vspacing, sp.getConnectorY());
              } else if (sides.isWest()) {
                sp.addConnectorPoint(sb.getX() - shy, sp.getConnectorY());
              }
              break;
            default:
              break;
          }
          break;
        case 2:
          switch (alignVertical) {
            case 0:
            case 3:
              if (sides.isEast()) {
                sp.addConnectorPoint(x + vspacing, sp.getConnectorY());
                sp.addConnectorPoint(sp.getConnectorX(), sp.getMaxY() + hspacing);
              } else if (sides.isNorth()) {
                sp.addConnectorPoint(sp.getConnectorX(), sb.getY() - shx);
              } else if (sides.isSouth()) {
                sp.addConnectorPoint(sp.getConnectorX(), y + hspacing);
              }
              // Only code 0 continues to vspacing before min x and then to min y.
              if (alignVertical == 0) {
                sp.addConnectorPoint(sp.getMinX() - vspacing, sp.getConnectorY());
                sp.addConnectorPoint(sp.getMinX() - vspacing, sp.getMinY());
              }
              break;
            case 1:
              if (sides.isNorth()) {
                sp.addConnectorPoint(sp.getConnectorX(), sb.getY() - shx);
              } else if (sides.isSouth()) {
                sp.addConnectorPoint(sp.getConnectorX(), sp.getMaxY() + hspacing);
              } else if (sides.isWest()) {
                sp.addConnectorPoint(sb.getX() - vspacing, sp.getConnectorY());
                sp.addConnectorPoint(sp.getConnectorX(), sp.getMaxY() + hspacing);
              }
              break;
            case 2:
              if (sides.isEast()) {
                sp.addConnectorPoint(x + vspacing, sp.getConnectorY());
              } else if (sides.isNorth()) {
                sp.addConnectorPoint(sp.getConnectorX(), sb.getY() - shx);
                sp.addConnectorPoint(sb.getX() - vspacing, sp.getConnectorY());
              } else if (sides.isWest()) {
                sp.addConnectorPoint(sb.getX() - vspacing, sp.getConnectorY());
              }
              break;
            default:
              break;
          }
          break;
        case 3:
          switch (alignVertical) {
            case 0:
            case 1:
              // When no listed side is allowed, nothing is added, but finishConnector below still
              // runs.
              if (sides.isEast()) {
                sp.addConnectorPoint(x + shy, sp.getConnectorY());
              } else if (sides.isSouth()) {
                sp.addConnectorPoint(sp.getConnectorX(), y + hspacing);
                sp.addConnectorPoint(sp.getMinX() - vspacing, sp.getConnectorY());
              } else if (sides.isWest()) {
                sp.addConnectorPoint(sb.getX() - vspacing, sp.getConnectorY());
              }
              if (alignVertical == 1) {
                sp.addConnectorPoint(sp.getConnectorX(), sp.getMinY() - hspacing);
                sp.addConnectorPoint(sp.getMaxX(), sp.getMinY() - hspacing);
              }
              break;
            case 2:
              if (sides.isEast()) {
                sp.addConnectorPoint(x + shy, sp.getConnectorY());
              } else if (sides.isNorth()) {
                sp.addConnectorPoint(sp.getConnectorX(), sb.getY() - hspacing);
                sp.addConnectorPoint(sp.getMinX() - vspacing, sp.getConnectorY());
              } else if (sides.isWest()) {
                sp.addConnectorPoint(sp.getMinX() - shy, sp.getConnectorY());
              }
              break;
            case 3:
              if (sides.isNorth()) {
                sp.addConnectorPoint(sp.getConnectorX(), sb.getY() - hspacing);
              } else if (sides.isSouth()) {
                sp.addConnectorPoint(sp.getConnectorX(), y + hspacing);
              } else if (sides.isEast()) {
                sp.addConnectorPoint(x + shy, sp.getConnectorY());
                sp.addConnectorPoint(sp.getConnectorX(), sb.getY() - hspacing);
              }
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }
      // Called for every code other than -1 and -2, even when no point was added.
      sp.finishConnector();
    }
  }

  /**
   * Removes the bends of the given edge.
   */
  protected void clearNode(NodeBox b, SubtreeLayouter.ContourPath e, Edge l) {
    // Only the edge l is used; b and e are ignored, which is why layoutNode passes null and the
    // child contour.
    PathBuilder builder = graph.getPath((Object) l);
    builder.clearPoints();
  }

  protected void layoutChild(NodeBox sb, SubtreeLayouter.ContourPath sp, Edge edge, double x, double y) {
    // Outside bus mode, positionChild sets points with zero bus values first. The call below
    // clears the path again, so its points are the ones kept.
    if (layoutMode != 1) {
      positionChild(sb, sp, edge);
    }
    setConnectorPoints(sp, edge, x, y);
  }

  protected void positionChild(NodeBox parentBox,
                               SubtreeLayouter.ContourPath cp,
                               Edge edge) {
    setConnectorPoints(cp, edge, 0.0, 0.0);
  }

  private void setConnectorPoints(SubtreeLayouter.ContourPath cp, Edge edge, double x, double y) {
    // Bus mode adds two bends: one at the source port's along-axis coordinate on level busEnd,
    // then one at the child's connector on level busStart, so with slope 0 both lie on one level.
    // Mode 2 adds one bend where the port's cross coordinate meets the child's connector. Other
    // modes except 3 leave the path empty before applyConnector.
    if (layoutMode == 3) {
      return;
    }
    PathBuilder path = graph.getPath((Object) edge);
    path.clearPoints();
    if (layoutMode == 1) {
      Point q = graph.getSourcePoint(edge);
      if (orientation == 2 || orientation == 0) {
        path.addPoint(q.x, y);
        path.addPoint(cp.getConnectorX(), x);
      } else {
        path.addPoint(y, q.y);
        path.addPoint(x, cp.getConnectorY());
      }
    } else if (layoutMode == 2) {
      Point q = graph.getSourcePoint(edge);
      if (orientation == 2 || orientation == 0) {
        path.addPoint(cp.getConnectorX(), q.y);
      } else {
        path.addPoint(q.x, cp.getConnectorY());
      }
    }
    cp.applyConnector(path);
  }

  public byte getOrientation() {
    return orientation;
  }

  /**
   * Read again by each layoutNode, isHorizontal and getNodeComparator call; 0 and 2 select packing
   * along x.
   */
  public void setOrientation(byte t) {
    orientation = t;
  }

  public byte getAlignment() {
    return alignment;
  }

  /**
   * 0, 1 and 3 through 7 have their own cases in layoutNode; any other value centres the parent
   * over its children.
   */
  public void setAlignment(byte alignment) {
    this.alignment = alignment;
  }

  /**
   * Returns the direction of the connector to the parent, or -2 if no
   * connector is drawn.
   */
  protected byte getConnectorDirection(Vertex vertex) {
    // -2 is the code that drawConnector treats as no connector; otherwise the orientation itself
    // is the code.
    if (layoutMode == 3) {
      return -2;
    }
    return orientation;
  }

  public byte getLayoutMode() {
    return layoutMode;
  }

  /**
   * Changes the routing in setConnectorPoints, whether layoutChild calls positionChild, the bus
   * estimate in layoutNode and getConnectorDirection.
   */
  public void setLayoutMode(byte t) {
    layoutMode = t;
  }

  public double getNodeWidth() {
    return nodeWidth;
  }

  public void setNodeWidth(double width) {
    nodeWidth = width;
  }

  public double getMarginTop() {
    return marginTop;
  }

  public void setMarginTop(double marginTop) {
    this.marginTop = marginTop;
  }

  public double getMarginBottom() {
    return marginBottom;
  }

  public void setMarginBottom(double marginBottom) {
    this.marginBottom = marginBottom;
  }

  public double getSpacingRatio() {
    return spacingRatio;
  }

  public void setSpacingRatio(double spacingRatio) {
    this.spacingRatio = spacingRatio;
  }

  public double getMinSpacing() {
    return minSpacing;
  }

  public void setMinSpacing(double minSpacing) {
    this.minSpacing = minSpacing;
  }

  public double getNodeHeight() {
    return nodeHeight;
  }

  public void setNodeHeight(double height) {
    nodeHeight = height;
  }

  public Comparator getNodeComparator() {
    // Packing along x pairs with the comparator on center x, so edges are ordered by where their
    // targets lie along the packing axis.
    if (isHorizontal()) {
      return descendingComparator;
    }
    return ascendingComparator;
  }

  public Comparator getComparator() {
    return getNodeComparator();
  }

  static final class NodeComparator
      implements Comparator {
    private final boolean horizontal;
    /**
     * Multiplier applied to every comparison; 1 keeps the order and -1 reverses it. Both
     * comparators are static, so a change here affects every TreeLayout.
     */
    private int direction = 1;

    public int getDirection() {
      return direction;
    }

    public void setDirection(int direction) {
      this.direction = direction;
    }

    NodeComparator(boolean horizontal) {
      this.horizontal = horizontal;
    }

    public int compare(Object o1, Object o2) {
      // The first edge's graph is cast to LayoutContext and used for both edges, so both must come
      // from a graph of that type or the cast fails.
      Edge e1 = (Edge) o1;
      Edge e2 = (Edge) o2;
      LayoutContext context = (LayoutContext) e1.getGraph();
      int cmp;
      if (horizontal) {
        // With horizontal set, the targets' center y values are compared; otherwise their center x
        // values.
        cmp = Numbers.compare(context.getCenterY(e1.target()), context.getCenterY(e2.target()));
      } else {
        cmp = Numbers.compare(context.getCenterX(e1.target()), context.getCenterX(e2.target()));
      }
      return direction * cmp;
    }
  }
}
