/*
 * Collects, for one drag, the dragged vertex, the edges whose paths depend on it and the view to
 * repaint. update invalidates every collected edge drawing that still exists and then refreshes
 * the view; finish empties the session so it can be reused. The record methods can be called in
 * any mix, because add keeps each edge once, in first-seen order.
 */
package geometry;

import app.graph.ArcIterator;
import app.graph.Edge;
import app.graph.Vertex;
import java.util.ArrayList;

/**
 * The drawings touched by one drag: they recompute their paths on each update.
 */
public class DragSession {
    private Vertex vertex;
    private final ArrayList edges = new ArrayList();
    private CanvasView view;

    public DragSession() {
    }

    public void recordVertex(Canvas canvas, Vertex v) {
        vertex = v;
    }

    public void recordEdges(Canvas canvas, Vertex v) {
        add(v.edges());
    }

    /** The view to repaint, and the edges whose paths change. */
    public void recordPaths(CanvasView view, ArcIterator all, ArcIterator portEdges) {
        this.view = view;
        add(all);
        add(portEdges);
    }

    public void update(Canvas canvas) {
        for (int i = 0; i < edges.size(); i++) {
            BaseEdge drawing = canvas.getBaseEdge((Edge) edges.get(i));
            if (drawing != null) {
                drawing.invalidate();
            }
        }
        if (view != null) {
            view.refresh();
        }
    }

    public void finish() {
        vertex = null;
        edges.clear();
        view = null;
    }

    public Vertex getVertex() {
        return vertex;
    }

    /**
     * Drains the iterator; contains is a linear scan of the list.
     */
    private void add(ArcIterator it) {
        for (; it.ok(); it.next()) {
            if (!edges.contains(it.edge())) {
                edges.add(it.edge());
            }
        }
    }
}
