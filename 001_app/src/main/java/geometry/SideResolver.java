package geometry;

import app.graph.ListCell;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Builds the path of an edge drawing from its end points and bends, clipped at the node boxes.
 * Returns the side of the source node the path leaves by: 1 north, 2 south, 4 east, 8 west.
 */
final class SideResolver {
    private SideResolver() {}

    static byte orientStraight(BaseEdge edge, GeneralPath path, Point2D start, Point2D end) {
        double[] p = points(edge, start, end);
        path.moveTo((float) p[0], (float) p[1]);
        for (int i = 2; i < p.length; i += 2) {
            path.lineTo((float) p[i], (float) p[i + 1]);
        }
        return side(p);
    }

    /** Smoothed: straight to the middle of the first segment, then curves through the bends. */
    static byte orientCurved(BaseEdge edge, GeneralPath path, Point2D start, Point2D end) {
        double[] p = points(edge, start, end);
        int n = p.length;
        if (n <= 4) {
            return orientStraight(edge, path, start, end);
        }
        path.moveTo((float) p[0], (float) p[1]);
        path.lineTo((float) ((p[0] + p[2]) / 2), (float) ((p[1] + p[3]) / 2));
        for (int i = 2; i < n - 2; i += 2) {
            path.quadTo((float) p[i], (float) p[i + 1],
                (float) ((p[i] + p[i + 2]) / 2), (float) ((p[i + 1] + p[i + 3]) / 2));
        }
        path.lineTo((float) p[n - 2], (float) p[n - 1]);
        return side(p);
    }

    static byte orientLoop(BaseEdge edge, GeneralPath path, Point2D start, Point2D end) {
        return orientCurved(edge, path, start, end);
    }

    private static double[] points(BaseEdge edge, Point2D start, Point2D end) {
        ArrayList list = new ArrayList();
        for (ListCell c = edge.bendList.firstCell(); c != null; c = c.next()) {
            list.add(c.value());
        }
        double[] p = new double[2 * list.size() + 4];
        Point2D s = edge.getStartPoint();
        Point2D t = edge.getEndPoint();
        p[0] = s.getX();
        p[1] = s.getY();
        for (int i = 0; i < list.size(); i++) {
            p[2 * i + 2] = ((Bend) list.get(i)).getX();
            p[2 * i + 3] = ((Bend) list.get(i)).getY();
        }
        p[p.length - 2] = t.getX();
        p[p.length - 1] = t.getY();
        clip(p, 0, 2, edge.getSourceConfig());
        clip(p, p.length - 2, p.length - 4, edge.getTargetConfig());
        start.setLocation(p[0], p[1]);
        end.setLocation(p[p.length - 2], p[p.length - 1]);
        return p;
    }

    /** Moves the end at index e towards its neighbour at index o until it leaves the node box. */
    private static void clip(double[] p, int e, int o, NodeDrawing node) {
        if (!node.contains(p[e], p[e + 1]) || node.contains(p[o], p[o + 1])) {
            return;
        }
        double inX = p[e], inY = p[e + 1], outX = p[o], outY = p[o + 1];
        for (int i = 0; i < 30; i++) {
            double mx = (inX + outX) / 2;
            double my = (inY + outY) / 2;
            if (node.contains(mx, my)) {
                inX = mx;
                inY = my;
            } else {
                outX = mx;
                outY = my;
            }
        }
        p[e] = outX;
        p[e + 1] = outY;
    }

    private static byte side(double[] p) {
        double dx = p[2] - p[0];
        double dy = p[3] - p[1];
        if (Math.abs(dx) >= Math.abs(dy)) {
            return (byte) (dx >= 0 ? 4 : 8);
        }
        return (byte) (dy < 0 ? 1 : 2);
    }
}
