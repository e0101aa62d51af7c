package a.f.tree;

import app.chart.label.LayoutContext;
import app.chart.label.NodeBox;
import app.chart.label.PathBuilder;
import app.geom.Point;
import app.graph.Edge;
import app.graph.Vertex;
import diagram.geom.Border;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Shapes of laid-out subtrees.
 */
public class SubtreeLayouter {
    /**
     * The shape of a laid-out subtree: its bounds, its four borders (0 top, 1 right, 2 bottom,
     * 3 left), its nodes and edges, and the connector that leads from its root toward the parent.
     * Moving the shape moves its nodes and edge bends in the graph at once.
     */
    public static class ContourPath {
        private final LayoutContext graph;
        private final Vertex root;
        private final Rectangle2D bounds;
        private final Border[] borders = new Border[4];
        private final ArrayList nodes = new ArrayList();
        private final ArrayList edges = new ArrayList();
        private final ArrayList connector = new ArrayList();
        private double startX;
        private double startY;
        private double connectorX;
        private double connectorY;

        /** The shape of the root's box alone; its connector starts at (x, y). */
        public ContourPath(LayoutContext graph, Vertex root, double x, double y) {
            this.graph = graph;
            this.root = root;
            NodeBox b = graph.getNodeBox(root);
            bounds = new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
            borders[0] = new Border(b.getX(), b.getX() + b.getWidth(), b.getY());
            borders[1] = new Border(b.getY(), b.getY() + b.getHeight(), b.getX() + b.getWidth());
            borders[2] = new Border(b.getX(), b.getX() + b.getWidth(), b.getY() + b.getHeight());
            borders[3] = new Border(b.getY(), b.getY() + b.getHeight(), b.getX());
            nodes.add(root);
            startX = connectorX = x;
            startY = connectorY = y;
        }

        public Rectangle2D getBounds() {
            return (Rectangle2D) bounds.clone();
        }

        /** A copy of the border on the given side. */
        public Border getBorder(int side) {
            return borders[side].copy();
        }

        public double getMinX() {
            return bounds.getMinX();
        }

        public double getMaxX() {
            return bounds.getMaxX();
        }

        public double getMinY() {
            return bounds.getMinY();
        }

        public double getMaxY() {
            return bounds.getMaxY();
        }

        public Vertex getRoot() {
            return root;
        }

        /** The current end of the connector. */
        public double getConnectorX() {
            return connectorX;
        }

        public double getConnectorY() {
            return connectorY;
        }

        public void addConnectorPoint(double x, double y) {
            connector.add(new Point(x, y));
            connectorX = x;
            connectorY = y;
        }

        /**
         * Lets the connector run from (x1, y1) straight on to (x2, y2), where the parent's routing
         * meets it; (x1, y1) becomes a bend unless it is the current end.
         */
        public void setConnector(double x1, double y1, double x2, double y2) {
            if (x1 != connectorX || y1 != connectorY)
                connector.add(new Point(x1, y1));
            connectorX = x2;
            connectorY = y2;
        }

        /** Makes the connector's lines part of the shape. */
        public void finishConnector() {
            Point p = new Point(startX, startY);
            for (int i = 0; i < connector.size(); i++) {
                Point q = (Point) connector.get(i);
                double x1 = Math.min(p.x, q.x), y1 = Math.min(p.y, q.y);
                double x2 = Math.max(p.x, q.x), y2 = Math.max(p.y, q.y);
                bounds.add(x1, y1);
                bounds.add(x2, y2);
                borders[0].merge(new Border(x1, x2, y1));
                borders[1].merge(new Border(y1, y2, x2));
                borders[2].merge(new Border(x1, x2, y2));
                borders[3].merge(new Border(y1, y2, x1));
                p = q;
            }
        }

        /** Appends the connector's bends to the path, the parent's side first. */
        public void applyConnector(PathBuilder path) {
            for (int i = connector.size() - 1; i >= 0; i--) {
                Point p = (Point) connector.get(i);
                path.addPoint(p.x, p.y);
            }
        }

        /** The edge's bends move with the shape from now on. */
        public void attachEdge(LayoutContext graph, Edge edge) {
            edges.add(edge);
        }

        public void mergeWith(ContourPath other) {
            bounds.add(other.bounds);
            for (int i = 0; i < 4; i++)
                borders[i].merge(other.borders[i]);
            nodes.addAll(other.nodes);
            edges.addAll(other.edges);
        }

        public void move(double dx, double dy) {
            bounds.setRect(bounds.getX() + dx, bounds.getY() + dy, bounds.getWidth(), bounds.getHeight());
            borders[0].move(dx, dy);
            borders[1].move(dy, dx);
            borders[2].move(dx, dy);
            borders[3].move(dy, dx);
            for (int i = 0; i < nodes.size(); i++) {
                NodeBox b = graph.getNodeBox(nodes.get(i));
                b.setLocation(b.getX() + dx, b.getY() + dy);
            }
            for (int i = 0; i < edges.size(); i++) {
                PathBuilder path = graph.getPath(edges.get(i));
                Point[] bends = new Point[path.getBendCount()];
                for (int j = 0; j < bends.length; j++)
                    bends[j] = path.getBend(j);
                path.clearPoints();
                for (int j = 0; j < bends.length; j++)
                    path.addPoint(bends[j].x + dx, bends[j].y + dy);
            }
            for (int i = 0; i < connector.size(); i++) {
                Point p = (Point) connector.get(i);
                connector.set(i, new Point(p.x + dx, p.y + dy));
            }
            startX += dx;
            startY += dy;
            connectorX += dx;
            connectorY += dy;
        }
    }
}
