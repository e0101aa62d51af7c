package app.graph.routing;

import app.geom.Point;
import app.chart.label.LayoutContext;
import app.chart.label.NodeBox;
import app.chart.label.PortConstraintFactory;
import app.graph.ArcList;
import app.graph.Edge;
import app.graph.ListCell;
import app.graph.NameList;
import app.graph.Node;
import app.graph.NodeBoolMap;
import app.graph.NodeLabels;
import app.graph.NodeMap;
import app.graph.Vertex;
import app.reflect.Numbers;

import java.util.Comparator;

class EdgeRouter {

  private LayoutContext graph;

  private static Ring emptyBounds = new Ring(0.0, 0.0, 0.0, 0.0);

  private NodeMap edgeSeen;

  private NodeBoolMap endPoint;

  private NodeMap anchor;

  private NodeLabels lowerBand;

  private NodeBoolMap endBoundary;

  private NodeLabels endAnchor;

  private boolean flipped;

  private boolean reversed;

  private double spacing;

  private double height;

  private ConstraintSolver compactor;

  private Scanner options;

  private NodeMap cursor;

  private double baseSpacing;

  private double depth;

  public static class Lane {

    int side;

    boolean inverted;

    double originY;

    double originX;

    public double position;

    public double cursor;

    double base = 0.0;

    double minGap = 20.0;

    double initial = 0.0;

    double step = 20.0;

    double span = 20.0;

    public ArcList items;

    static public boolean checkMode;

    public void setPosition(double proposed) {
      this.position = proposed;
    }

    public void setMinGap(double p) {
      this.minGap = p;
    }

    public void setStep(double p) {
      this.step = p;
    }

    public void setLength(double p) {
      this.setSpan(p, p);
    }

    /**
     * The first argument becomes minGap and the second the span; setLength uses one value for
     * both.
     */
    public void setSpan(double p, double q) {
      this.span = q;
      this.setMinGap(p);
    }

    public double advance() {
      this.position += this.step;
      return this.position;
    }

    /**
     * The first reservation on a lane never ends below minGap; later ones add span. With cursor 0,
     * span 20 and minGap 30 the calls return 30, 50, 70.
     */
    public double reserveNext() {
      if (!Flags.checkMode) {
        if (this.cursor < this.minGap) {
          this.cursor = Math.max(this.cursor + this.span, this.minGap);
          if (Flags.skip != 0) {
            this.cursor += this.span;
          }
        } else {
          this.cursor += this.span;
        }
      } else {
        this.cursor += this.span;
      }
      return this.cursor;
    }

    public void setCursor(double p) {
      this.cursor = p;
    }

    public void setPositions(double g, double n) {
      this.setBase(g);
      this.setStart(n);
    }

    public void setStart(double p) {
      this.cursor = p;
      this.initial = p;
    }

    /**
     * Position starts one step before base, so the first advance() returns base exactly. With base
     * 10 and step 20, advance() yields 10, then 30.
     */
    public void setBase(double p) {
      this.base = p;
      this.position = this.base - this.step;
    }

    /**
     * Restores cursor to initial and position to one step before base, undoing every reserveNext
     * and advance call.
     */
    public void reset() {
      this.setStart(this.initial);
      this.setBase(this.base);
    }

    public double totalExtent() {
      if (!Flags.checkMode) {
        if (this.items.size() < 1) {
          return this.initial;
        }
      }
      // This is the cursor after items.size() reservations from initial. With initial 0, span 20,
      // minGap 30 and three items: max(0 + 60, 30 + 40) = 70, matching the third reserveNext
      // result.
      return Math.max(this.initial + this.span * this.items.size(), this.minGap + this.span * (this.items.size() - 1));
    }

    /**
     * The same formula for the first p items; p = 0 gives initial, as for an empty lane.
     */
    public double extentAt(int p) {
      if (p == 0) {
        return this.initial;
      } else {
        return Math.max(this.initial + this.span * (p), this.minGap + this.span * (p - 1));
      }
    }

    public double restExtent() {
      if (!Flags.checkMode) {
        if (this.items.size() == 0) {
          return this.initial;
        }
      }
      return Math.max(this.initial + this.span * this.items.size(), this.minGap + this.span * (this.items.size() - 1));
    }

    public double lastPosition() {
      if (!Flags.checkMode) {
        if (this.items.size() < 1) {
          return this.base;
        }
      }
      // This is the value the n-th advance() returns after setBase; endPosition is one step
      // further.
      return this.base + this.step * (this.items.size() - 1);
    }

    public double endPosition() {
      if (!Flags.checkMode) {
        if (this.items.size() < 1) {
          return this.base;
        }
      }
      return this.base + this.step * this.items.size();
    }

    /**
     * Maps lane-local coordinates to absolute ones: p runs along the side and q away from it. An
     * inverted lane runs the opposite way along its side from its own origin.
     */
    public Point pointAt(double p, double q) {
      int side = (this.inverted ? 1 : 0);
      if (!Flags.checkMode) {
        if (side != 0) {
          switch (this.side) {
            case 0:
              return new Point(this.originX - p, this.originY - q);
            case 1:
              return new Point(this.originX + q, this.originY - p);
            case 2:
              return new Point(this.originX + p, this.originY + q);
            case 3:
              return new Point(this.originX - q, this.originY + p);
            default:
              throw new RuntimeException("Cannot be!");
          }
        }
        ;side = (this.side);
      }
      switch (side) {
        case 0:
          return new Point(this.originX + p, this.originY - q);
        case 1:
          return new Point(this.originX + q, this.originY + p);
        case 2:
          return new Point(this.originX - p, this.originY + q);
        case 3:
          return new Point(this.originX - q, this.originY - p);
        default:
          throw new RuntimeException("Cannot be!");
      }
    }

    /**
     * Together with offsetY this inverts pointAt for the same lane: offsetX(pointAt(p, q)) returns
     * p.
     */
    public double offsetX(double p, double q) {
      boolean checkNext = Flags.checkMode;
      int side = (this.inverted ? 1 : 0);
      if (!checkNext) {
        if (side != 0) {
          if (!checkNext) {
            switch (this.side) {
              case 0:
                return this.originX - p;
              case 1:
                return this.originY - q;
              case 2:
                return p - this.originX;
              case 3:
                return q - this.originY;
              default:
                throw new RuntimeException("Cannot be!");
            }
          }
          return this.originX - p;
        }
        ;side = (this.side);
      }
      switch (side) {
        case 0:
          return p - this.originX;
        case 1:
          return q - this.originY;
        case 2:
          return this.originX - p;
        case 3:
          return this.originY - q;
        default:
          throw new RuntimeException("Cannot be!");
      }
    }

    /**
     * Returns q from an absolute point. It ignores inversion because inverting a lane flips only
     * the along-side direction, never the outward one.
     */
    public double offsetY(double p, double q) {
      if (!Flags.checkMode) {
        switch (this.side) {
          case 0:
            return this.originY - q;
          case 1:
            return p - this.originX;
          case 2:
            return q - this.originY;
          case 3:
            return this.originX - p;
          default:
            throw new RuntimeException("Cannot be!");
        }
      }
      return this.originY - q;
    }

    /**
     * Equals the y coordinate of pointAt(p, q), computed without creating a Point.
     */
    public double outwardOffset(double p, double q) {
      boolean checkNext = Flags.checkMode;
      int side = (this.inverted ? 1 : 0);
      if (!checkNext) {
        if (side != 0) {
          if (!checkNext) {
            switch (this.side) {
              case 0:
                return this.originY - q;
              case 1:
                return this.originY - p;
              case 2:
                return this.originY + q;
              case 3:
                return this.originY + p;
              default:
                throw new RuntimeException("Cannot be!");
            }
          }
          return this.originY - q;
        }
        if (checkNext) {
          return this.originY - q;
        }
        side = (this.side);
      }
      switch (side) {
        case 0:
          return this.originY - q;
        case 1:
          return this.originY + p;
        case 2:
          return this.originY + q;
        case 3:
          return this.originY - p;
        default:
          throw new RuntimeException("Cannot be!");
      }
    }

    /**
     * Equals the x coordinate of pointAt(p, q), computed without creating a Point.
     */
    public double inwardOffset(double p, double q) {
      boolean checkNext = Flags.checkMode;
      int side = (this.inverted ? 1 : 0);
      if (!checkNext) {
        if (side != 0) {
          if (!checkNext) {
            switch (this.side) {
              case 0:
                return this.originX - p;
              case 1:
                return this.originX + q;
              case 2:
                return this.originX + p;
              case 3:
                return this.originX - q;
              default:
                throw new RuntimeException("Cannot be!");
            }
          }
          return this.originX - p;
        }
        if (checkNext) {
          return this.originX + p;
        }
        side = (this.side);
      }
      switch (side) {
        case 0:
          return this.originX + p;
        case 1:
          return this.originX + q;
        case 2:
          return this.originX - p;
        case 3:
          return this.originX - q;
        default:
          throw new RuntimeException("Cannot be!");
      }
    }

    Lane(double p, double q, int g, boolean m) {
      this.items = new ArcList();
      this.side = g;
      this.inverted = m;
      this.originX = p;
      this.originY = q;
    }
  }

  public static class Ring {

    /**
     * Three lanes per side; sides 0 to 3 are top, right, bottom and left.
     */
    public Lane[] lanes = new Lane[12];

    public NameList bounds;

    private double width;

    private double height;

    public static int revision;

    public void resetLanes() {
      boolean stepNext = Flags.checkMode;
      int skip = Flags.skip;
      for (int i = 11; i >= 0; i--) {
        this.lanes[i].reset();
        if (skip != 0) {
          break;
        }
      }
      // spins forever while the check flag is set
      while (stepNext) {
      }
    }

    /**
     * Must keep the same corner for each lane as the constructor; a lane moved to a different
     * corner would place its points from the wrong origin.
     */
    public void setBounds(NodeBox nodeBox) {
      double left = nodeBox.getX();
      double top = nodeBox.getY();
      double right = left + nodeBox.getWidth();
      double bottom = top + nodeBox.getHeight();

      lanes[0].originX = left;
      lanes[0].originY = top;
      lanes[1].originX = left;
      lanes[1].originY = top;
      lanes[2].originX = right;
      lanes[2].originY = top;

      lanes[3].originX = right;
      lanes[3].originY = top;
      lanes[4].originX = right;
      lanes[4].originY = top;
      lanes[5].originX = right;
      lanes[5].originY = bottom;

      lanes[6].originX = right;
      lanes[6].originY = bottom;
      lanes[7].originX = right;
      lanes[7].originY = bottom;
      lanes[8].originX = left;
      lanes[8].originY = bottom;

      lanes[9].originX = left;
      lanes[9].originY = bottom;
      lanes[10].originX = left;
      lanes[10].originY = bottom;
      lanes[11].originX = left;
      lanes[11].originY = top;
    }

    public Lane entryLane(int side) {
      // The side is wrapped with (side + 4) & 3, so -1 selects side 3 and 5 selects side 1. Each
      // side owns three consecutive lanes at side * 3: the entry lane is at offset 0, the mid lane
      // at 1 and the exit lane at 2.
      return this.lanes[(side + 4 & 3) * 3];
    }

    public Lane exitLane(int side) {
      return this.lanes[2 + (side + 4 & 3) * 3];
    }

    public Lane midLane(int side) {
      return this.lanes[1 + (side + 4 & 3) * 3];
    }

    public double sideSize(int s) {
      // Odd sides (right, left) measure along the height and even sides along the width.
      return ((s + (4) & 3) & 1) == 1 ? height : width;
    }

    public double maxCursor(int side) {
      int s = (side + (4) & 3) * 3;
      // Arguments evaluate left to right, so the three s++ reads touch lanes s, s + 1 and s + 2.
      return Math.max(this.lanes[s++].cursor, Math.max(this.lanes[s++].cursor, this.lanes[s++].cursor));
    }

    public double maxExtent(int side) {
      int s = (side + (4) & 3) * 3;
      return Math.max(this.lanes[s++].totalExtent(), Math.max(this.lanes[s++].totalExtent(), this.lanes[s++].totalExtent()));
    }

    public double maxEndPosition(int side) {
      int s = (side + (4) & 3) * 3;
      return Math.max(this.lanes[s++].restExtent(), Math.max(this.lanes[s++].restExtent(), this.lanes[s++].restExtent()));
    }

    /**
     * Moves all three lanes of a side to a shared cursor, so new items on that side clear every
     * lane. With cursors 10, 30, 20 and spans 20, 20, 25 the result is 30 + 25 = 55.
     */
    public double alignSide(int side) {
      int s = (side + (4) & 3) * 3;
      double cursor = Math.max(this.lanes[s].span, Math.max(this.lanes[s + 1].span, this.lanes[s + 2].span));
      double span = Math.max(this.lanes[s].cursor + cursor, Math.max(this.lanes[s + 1].cursor + cursor, this.lanes[s + 2].cursor + cursor));
      this.lanes[s++].setCursor(span);
      this.lanes[s++].setCursor(span);
      this.lanes[s++].setCursor(span);
      return span;
    }

    public int itemCount(int side) {
      int s = (side + (4) & 3) * 3;
      return this.lanes[s++].items.size() + this.lanes[s++].items.size() + this.lanes[s++].items.size();
    }

    public Ring(NodeBox nodeBox) {
      this(nodeBox.getX(), nodeBox.getY(), nodeBox.getWidth(), nodeBox.getHeight());
    }

    /**
     * Set up each Lane into a clockwise loop
     */
    public Ring(double left, double top, double width, double height) {
      // Lanes 0 and 1 of each side start at that side's first corner clockwise. Lane 2 is inverted
      // and anchored at the next corner, so it runs back toward them.
      lanes[0] = new Lane(left, top, 0, false);
      lanes[1] = new Lane(left, top, 0, false);
      lanes[2] = new Lane(left + width, top, 0, true);

      lanes[3] = new Lane(left + width, top, 1, false);
      lanes[4] = new Lane(left + width, top, 1, false);
      lanes[5] = new Lane(left + width, top + height, 1, true);

      lanes[6] = new Lane(left + width, top + height, 2, false);
      lanes[7] = new Lane(left + width, top + height, 2, false);
      lanes[8] = new Lane(left, top + height, 2, true);

      lanes[9] = new Lane(left, top + height, 3, false);
      lanes[10] = new Lane(left, top + height, 3, false);
      lanes[11] = new Lane(left, top, 3, true);

      this.bounds = new NameList();
      this.width = width;
      this.height = height;
    }
  }

  static final class Cell {

    public Node node;

    public double left;

    public double high;

    public double inset;

    public double bottom;

    public double margin;

    public Cell(Node n) {
      this.node = n;
    }
  }

  class WidthComparator implements Comparator, Numbers.Ordering {

    Comparator fallback;

    Comparator primary;

    WidthComparator(Comparator x, Comparator y) {
      this.fallback = x;
      this.primary = y;
    }

    /**
     * Edges whose end style is active sort before all others, and two such edges are ordered by
     * primary. Edges with an inactive or null style are ordered by fallback.
     */
    public int compare(Object n, Object m) {
      boolean checkNext = Flags.checkMode;
      PortConstraintFactory e = endStyle((Edge) n);
      PortConstraintFactory f = endStyle((Edge) m);
      if (!checkNext) {
        if (e != null) {
          if (!checkNext) {
            if (e.isStrong()) {
              if (!checkNext) {
                if (f == null) {
                  return -1;
                }
                e = f;
              }
              if (e.isStrong()) {
                if (checkNext) {
                  return 1;
                }
                return this.primary.compare(n, m);
              }
              return -1;
            }
            e = f;
          }
        } else {
          e = f;
        }
      }
      if (!checkNext) {
        if (e == null) {
          return this.fallback.compare(n, m);
        }
        e = f;
      }
      if (e.isStrong()) {
        return 1;
      }
      if (checkNext) {
        return 0;
      }
      return this.fallback.compare(n, m);
    }
  }

  class DepthComparator implements Comparator, Numbers.Ordering {

    Comparator fallback;

    Comparator primary;

    DepthComparator(Comparator x, Comparator y) {
      this.fallback = x;
      this.primary = y;
    }

    /**
     * Same ordering as WidthComparator, but keyed on the start style of each edge.
     */
    public int compare(Object n, Object m) {
      PortConstraintFactory e = startStyle((Edge) n);
      PortConstraintFactory f = startStyle((Edge) m);
      boolean q = Flags.checkMode;
      if (!q) {
        if (e != null) {
          if (!q) {
            if (e.isStrong()) {
              if (!q) {
                if (f == null) {
                  return -1;
                }
                e = f;
              }
              if (e.isStrong()) {
                if (q) {
                  return 1;
                }
                return this.primary.compare(n, m);
              }
              return -1;
            }
            e = f;
          }
        } else {
          e = f;
        }
      }
      if (!q) {
        if (e == null) {
          return this.fallback.compare(n, m);
        }
        e = f;
      }
      if (e.isStrong()) {
        return 1;
      }
      if (q) {
        return 0;
      }
      return this.fallback.compare(n, m);
    }
  }

  public double getSpacing() {
    return this.baseSpacing;
  }

  /**
   * The same value is stored as baseSpacing and passed to both compactor and options, so
   * getSpacing reports what both were given.
   */
  public void setSpacing(double p) {
    compactor.setSpacing((this.baseSpacing = p));
    options.setSpacing(p);
  }

  public void setDepth(double p) {
    this.depth = p;
  }

  public boolean isFlipped() {
    return this.flipped;
  }

  public void setFlipped(boolean z) {
    this.flipped = z;
  }

  /**
   * Counts the entries in the node's list for which isBackwardLink holds.
   *
   * @param n Node whose list is counted
   * @return Number of matching entries
   */
  private int countSlots(Node n) {

    boolean checkSave = Flags.checkMode;
    int checkStore = Flags.skip;

    int label = 0;

    ListCell c = n.firstCell();
    while (c != null) {
      boolean backward = isBackwardLink((Vertex) c.value());
      // While the skip flag is set, only the first cell is tested and its result, 0 or 1, is
      // returned. An empty list gives 0.
      if (checkStore != 0) {
        return backward ? 1 : 0;
      }
      if (backward) {
        ++label;
      }
      c = c.next();
    }
    // spins forever while the check flag is set
    while (checkSave) {
    }
    return label;
  }

  /**
   * Maps the single flags 1, 2, 4 and 8 to side indexes 0, 2, 1 and 3. Any other value, including
   * combined flags, returns the direction argument unchanged.
   */
  static int mapDirection(byte d, int direction) {
    boolean stopOnFalse = Flags.checkMode;
    if (stopOnFalse) {
      return d;
    }
    switch (d) {
      case 1:
        return 0;
      case 2:
        return 2;
      case 4:
        return 1;
      case 8:
        return 3;
      default:
        return direction;
    }
  }
}
