/*
 * Lets the user drag a node item with the left mouse button, carrying the matching ends of its
 * connectable edges along. A press hit-tests for an item and opens a DragSession. The first drag
 * starts a canvas update batch and records the owning vertex, its edges and paths in that session.
 * Every drag and the release map the cursor through the item's location model, move the item and
 * its edge ends, and update the session. Release closes the batch, finishes the session and resets
 * pressedItem, dragging and the editing flag.
 */
package geometry;

import app.geom.Point;
import app.graph.ArcIterator;
import app.graph.ArcList;
import app.graph.Edge;
import app.graph.Vertex;

public class ConnectTool extends BaseTool {

    public static int sequence;

    /**
     * Item grabbed by the current press, or null when no drag is under way; drag events do nothing
     * while it is null.
     */
    protected NodePort pressedItem;

    private DragSession dragSession;

    /**
     * Becomes true on the first drag event only, so release knows whether a canvas.beginUpdate is
     * waiting for its endUpdate.
     */
    private boolean dragging;

    public ConnectTool() {
        this(null);
    }

    public ConnectTool(ToolContext context) {
        super(context);
    }

    protected boolean isConnectable(Edge edge) {
        return EdgeFilter.accepts(edge, getCanvas());
    }

    public void mousePressedLeft(double x, double y) {
        // Reset here so a press followed directly by a release does not end an update batch that
        // was never begun.
        dragging = false;
        NodePort item = itemAt(x, y);
        // With no item hit, no session is created, and a later release finds dragSession null.
        if (item == null) {
            endInteraction();
            return;
        }
        setEditing(true);
        dragSession = new DragSession();
        pressedItem = item;
        onTargetSelected(item);
    }

    public void mouseDraggedLeft(double x, double y) {
        if (pressedItem == null) {
            return;
        }
        // Runs once per drag: it opens the update batch and records the state of the vertex, edges
        // and paths before anything moves.
        if (!dragging) {
            dragging = true;
            Canvas canvas = getCanvas();
            canvas.beginUpdate();
            Vertex vertex = ownerOf(pressedItem);
            // The session records only when the owning vertex belongs to this canvas's graph; the
            // item and its edges still move otherwise.
            if (vertex != null && vertex.getGraph() == canvas) {
                dragSession.recordVertex(canvas, vertex);
                dragSession.recordEdges(canvas, vertex);
                canvas.markEdges(pressedItem.getEdges());
                dragSession.recordPaths(view, new ArcList(vertex.edges()).edges(), pressedItem.getEdges());
            }
        }
        Point point = toLocal(x, y);
        dragTo(point.getX(), point.getY());
        view.refresh();
    }

    public void mouseReleasedLeft(double x, double y) {
        release(x, y);
    }

    // Shared by mouseReleasedLeft and releaseAtCursor.
    private void release(double x, double y) {
        // The release makes one last move to the cursor, then reports that final local point to
        // the hook.
        if (pressedItem != null) {
            Point point = toLocal(x, y);
            dragTo(point.getX(), point.getY());
            onTargetMoved(pressedItem, point.getX(), point.getY());
            view.refresh();
            pressedItem = null;
        }
        // Called only when beginUpdate ran, so the two calls stay paired.
        if (dragging) {
            getCanvas().endUpdate();
        }
        dragging = false;
        view.setMode(0);
        // No session exists when the press hit no item.
        if (dragSession != null) {
            dragSession.finish();
        }
        dragSession = null;
        if (isEditing()) {
            setEditing(false);
        }
        endInteraction();
    }

    public void releaseAtCursor() throws UnsupportedOperationException {
        // Replays a release at the last event's position, translated into the coordinates that
        // release expects.
        release(translateX(lastEvent.getX()), translateY(lastEvent.getY()));
    }

    protected void onTargetSelected(NodePort item) {
    }

    protected void onTargetMoved(NodePort item, double x, double y) {
    }

    /**
     * Maps the point through the pressed item's location model, so it needs pressedItem to be set.
     */
    protected Point toLocal(double x, double y) {
        return pointRelativeTo(pressedItem, x, y);
    }

    protected Point pointRelativeTo(NodePort item, double x, double y) {
        // Round trip from point to model parameter and back, so the result is a position the
        // location model can express rather than the raw cursor point.
        PortLocationModel locationModel = item.getGeometry().getLocationModel();
        return locationModel.toPoint(item, locationModel.toParameter(item.getConfig(), new Point(x, y)));
    }

    protected void dragTo(double x, double y) {
        moveItemTo(pressedItem, x, y);
    }

    protected void moveItemTo(NodePort item, double x, double y) {
        applyMove(item, x, y);
        // Needs the session created by the press; calling this without one would dereference null.
        dragSession.update(getCanvas());
    }

    private void applyMove(NodePort item, double x, double y) {
        item.setGeometry(item.getGeometry().getLocationModel().toParameter(item.getConfig(), new Point(x, y)));
        Canvas canvas = getCanvas();
        Vertex owner = ownerOf(item);
        // Move the matching ends of the connected edges along with the item.
        for (ArcIterator bend = item.getEdges(); bend.ok();
             bend.next()) {
            Edge edge = bend.edge();
            if (isConnectable(edge)) {
                BaseEdge edge_base = canvas.getBaseEdge(edge);
                // The two checks are separate, so an edge that loops on the owner has both of its
                // ends moved.
                if (edge.source() == owner) {
                    EndpointMover.moveEndpoint(view, edge_base, x,
                        y, true);
                }
                if (edge.target() == owner) {
                    EndpointMover.moveEndpoint(view, edge_base, x,
                        y, false);
                }
            }
        }
    }

    private NodePort itemAt(double x, double y) {
        return hitTest(x, y).getHitItem();
    }

    protected HitResult hitTest(double x, double y) {
        HitResult hit = findHits(x, y, 6, true);
        processHits(hit);
        return hit;
    }

    /**
     * A null result makes the applyMove comparisons fail, so no edge ends move, and it makes the
     * first drag skip recording.
     */
    private static Vertex ownerOf(NodePort item) {
        NodeDrawing ck = item.getConfig();
        if (ck == null) {
            return null;
        }
        return ck.getVertex();
    }
}
