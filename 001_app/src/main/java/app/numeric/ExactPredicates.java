/*
 * Decides geometric predicates on Point objects from their double coordinates: the sign of the
 * orientation determinant of three points, the in-circle determinant of four, and an x-then-y
 * order for sorting. orientation and the three boolean tests all go through
 * orientationDeterminant, whose sign is filtered by an error bound proportional to the coordinate
 * magnitudes; a tie inside the bound gives 0 or an exception. The methods read the shared static
 * Errors.level and Errors.flag, and orientationDeterminant and inCircle also update
 * DirectedGraph.flag, Errors.flag, Errors.level or DirectedGraph.opCount, so results depend on
 * that global state.
 */
package app.numeric;

import app.geom.Point;
import app.graph.DirectedGraph;
import app.reflect.Numbers;
import java.util.Comparator;

public class ExactPredicates extends PredicateBase {
  public static boolean checkingEnabled;
  public ExactPredicates() {
  }
  @Override
  public Comparator comparator() {
    // Returns a fresh PointComparator on each call.
    return new PointComparator();
  }
  /**
   * Each argument is cast to Point, so any other type throws ClassCastException.
   */
  public int orientation(Object obja, Object objb, Object objc) {
    Point a = (Point) obja;
    Point b = (Point) objb;
    Point c = (Point) objc;
    return orientationDeterminant(
        a.getX(), a.getY(),
        b.getX(), b.getY(),
        c.getX(), c.getY());
  }
  /**
   * Computes (ax-bx)(ay-cy) - (ay-by)(ax-cx), twice the signed area of triangle abc, positive when
   * a, b, c turn counterclockwise. For a=(0,0), b=(1,0), c=(0,1): det=(0-1)(0-1)-0=1 and
   * errbound=40*(0*0+1*1)*1e-20=4e-19, so it returns 1.
   */
  public int orientationDeterminant(double ax, double ay, double bx, double by,
      double cx, double cy) {
    int level = Errors.level;
    boolean flag = Errors.flag;
    // homogeneous weights of the three points
    double aw = 1.0;
    double bw = 1.0;
    double cw = 1.0;
    double dp1 = ay * bw;
    double dp2 = by * aw;
    double dp3 = ax * cw;
    double dp4 = cx * aw;
    double dp5 = ax * bw;
    double dp6 = bx * aw;
    double dp7 = ay * cw;
    double dp8 = cy * aw;
    double det = (dp5 - dp6) * (dp7 - dp8) - (dp1 - dp2) * (dp3 - dp4);
    double errbound = 40.0 * ((Math.abs(dp1) + Math.abs(dp2)) * (Math.abs(dp3) + Math.abs(dp4))
        + (Math.abs(dp5) + Math.abs(dp6)) * (Math.abs(dp7) + Math.abs(dp8))) * 1e-20;
    int orient = det > errbound ? 1 : det == errbound ? 0 : -1;
    // At level 0 these blocks form a cascade: det above errbound returns 1, det below -errbound
    // returns -1, and a det inside the band gives 0 if errbound is below 1 and throws otherwise.
    // Collinear (0,0),(1,1),(2,2) gives det=0 and errbound=40*(1*2+1*2)*1e-20=1.6e-18, so 0 is
    // returned after the updates below. At any other level only the first comparison decides.
    if (level == 0) {
      if (orient > 0)
        return 1;
      orient = det < -errbound ? -1 : det == -errbound ? 0 : 1;
    }
    if (level == 0) {
      if (orient < 0)
        return -1;
      orient = errbound < 1.0 ? -1 : errbound == 1.0 ? 0 : 1;
    }
    if (level == 0) {
      // the filter cannot decide once the error bound reaches 1
      if (orient >= 0)
        throw new RuntimeException();
      orient = 0;
    }
    // update the shared flags
    if (level != 0)
      DirectedGraph.flag = flag;
    else if (flag)
      DirectedGraph.flag = !DirectedGraph.flag;
    // The level only changes when DirectedGraph.opCount is nonzero, and the new value is written
    // back to the shared Errors.level.
    if (DirectedGraph.opCount != 0) {
      level++;
      Errors.level = level;
    }
    return orient;
  }
  /**
   * At level 0 this is true only when orientation is 1; at other levels the low bit of the raw
   * sign is tested, so both 1 and -1 give true and 0 gives false.
   */
  public boolean isPositive(Object a, Object b, Object c) {
    int result = orientation(a, b, c);
    if (Errors.level == 0)
      result = (result > 0) ? 1 : 0;
    return (result & 1) != 0;
  }
  /**
   * Same scheme as isPositive, with the level-0 test being result < 0.
   */
  public boolean isNegative(Object a, Object b, Object c) {
    int result = orientation(a, b, c);
    if (Errors.level == 0)
      result = (result < 0) ? 1 : 0;
    return (result & 1) != 0;
  }
  /**
   * Same scheme as isPositive, with the level-0 test being result == 0.
   */
  public boolean isZero(Object a, Object b, Object c) {
    int result = orientation(a, b, c);
    if (Errors.level == 0)
      result = (result == 0) ? 1 : 0;
    return (result & 1) != 0;
  }
  /**
   * Works relative to a and lifts each point by its squared length: det = w3*dx + w4*dy +
   * lc*(dx²+dy²), positive when d lies inside the circle through a, b, c taken counterclockwise.
   * For a=(0,0), b=(1,0), c=(0,1): w3=1, w4=1, lc=-1; d=(0.5,0.5) gives 0.5+0.5-0.5=0.5, so 1, and
   * d=(1,1) on the circle gives 0.
   */
  public int inCircle(Object p1, Object p2, Object p3, Object p4) {
    int level = Errors.level;
    boolean flag = Errors.flag;
    double w3, w4, det;
    double aa, ba, cc, ca, ab, bb, cb, la, lb, lc;
    int orient;
    Point a = (Point) p1;
    Point b = (Point) p2;
    Point c = (Point) p3;
    Point d2 = (Point) p4;
    // coordinates relative to the first point
    aa = a.getX();
    ba = a.getY();
    ab = b.getX() - aa;
    bb = b.getY() - ba;
    la = ab * ab + bb * bb;
    cb = c.getX() - aa;
    cc = c.getY() - ba;
    lb = cb * cb + cc * cc;
    w3 = cc * la - bb * lb;
    w4 = ab * lb - cb * la;
    lc = bb * cb - ab * cc;
    aa = d2.getX() - aa;
    ba = d2.getY() - ba;
    ca = aa * aa + ba * ba;
    det = w3 * aa + w4 * ba + lc * ca;
    // The sign is taken exactly, with no error band; at level 0 a nonzero det returns at once and
    // only 0 reaches the updates below.
    orient = det > 0.0 ? 1 :
        det == 0.0 ? 0 : -1;
    if (level == 0) {
      if (orient != 0)
        return (orient > 0) ? 1 : -1;
      orient = 0;
    }
    // update the shared flags
    if (level != 0)
      Errors.flag = DirectedGraph.flag;
    else if (DirectedGraph.flag)
      Errors.flag = !flag;
    // A nonzero opCount is what makes orientationDeterminant raise Errors.level.
    if (level != 0)
      DirectedGraph.opCount++;
    return orient;
  }
  /**
   * Orders points by x, then y, treating differences within 4*(|l|+|r|)*1e-20 as ties. For (1,2)
   * against (1,3): dx=0 lies within errX=8e-20, errX is below 1, so y decides and dy=-1 returns
   * -1.
   */
  static class PointComparator implements Comparator, Numbers.Ordering {
    @Override
    public int compare(Object objle, Object objri) {
      int level = Errors.level;
      Point le = (Point) objle;
      Point ri = (Point) objri;
      // compare x first, within a relative error bound
      double lx = le.getX() * 1.0;
      double rx = ri.getX() * 1.0;
      double dx = lx - rx;
      double errX = 4.0 * (Math.abs(lx) + Math.abs(rx)) * 1e-20;
      int cmp = dx > errX ? 1 : dx == errX ? 0 : -1;
      if (level == 0) {
        if (cmp > 0)
          return 1;
        cmp = dx < -errX ? -1 : dx == -errX ? 0 : 1;
      }
      if (level == 0) {
        if (cmp < 0)
          return -1;
        cmp = errX < 1.0 ? -1 : errX == 1.0 ? 0 : 1;
      }
      // This check is outside the level test: at level 0 a tie with errX below 1 leaves cmp at -1
      // and moves on to y, while at other levels a first comparison of 0 or 1 throws.
      if (cmp >= 0)
        throw new RuntimeException();
      // equal x: compare y
      double ly = le.getY() * 1.0;
      double ry = ri.getY() * 1.0;
      double dy = ly - ry;
      double errY = 4.0 * (Math.abs(ly) + Math.abs(ry)) * 1e-20;
      cmp = dy > errY ? 1 : dy == errY ? 0 : -1;
      if (level == 0) {
        if (cmp > 0)
          return 1;
        cmp = dy < -errY ? -1 : dy == -errY ? 0 : 1;
      }
      if (level == 0) {
        if (cmp < 0)
          return -1;
        cmp = errY < 1.0 ? -1 : errY == 1.0 ? 0 : 1;
      }
      // At level 0 a y tie returns 0 when errY is below 1 and throws otherwise; at other levels
      // the first y comparison is returned.
      if (level == 0) {
        if (cmp >= 0)
          throw new RuntimeException();
        cmp = 0;
      }
      return cmp;
    }
  }
}
