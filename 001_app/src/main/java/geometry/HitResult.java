package geometry;

import app.graph.NodeIterator;
import app.graph.Vertex;

/**
 * What lies at a point of a canvas: the topmost node and the nearest port within the tolerance.
 */
public class HitResult {
    public static final int NODES = 4;
    public static final int PORTS = 8;

    private Vertex vertex;
    private NodePort hitItem;

    public HitResult(Canvas canvas, double x, double y, boolean firstOnly, int mask) {
        this(canvas, x, y, firstOnly, mask, 0);
    }

    /** Nodes drawn later lie on top; with firstOnly the search stops at the topmost node. */
    public HitResult(Canvas canvas, double x, double y, boolean firstOnly, int mask, double tolerance) {
        Vertex[] nodes = canvas.getNodeArray();
        double best = tolerance * tolerance;
        for (int i = nodes.length - 1; i >= 0; i--) {
            NodeDrawing c = canvas.getConfig(nodes[i]);
            if (c == null) {
                continue;
            }
            if ((mask & PORTS) != 0) {
                for (int j = 0; j < c.portCount(); j++) {
                    NodePort port = c.getPort(j);
                    double dx = c.getCenterX() + port.getGeometry().getDx() - x;
                    double dy = c.getCenterY() + port.getGeometry().getDy() - y;
                    if (dx * dx + dy * dy <= best) {
                        best = dx * dx + dy * dy;
                        hitItem = port;
                    }
                }
            }
            if ((mask & NODES) != 0 && vertex == null && c.contains(x, y)) {
                vertex = nodes[i];
                if (firstOnly) {
                    break;
                }
            }
        }
    }

    public Vertex getVertex() {
        return vertex;
    }

    public NodePort getHitItem() {
        return hitItem;
    }
}
