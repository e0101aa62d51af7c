/*
 * Holds the editable geometry of one drawn edge and builds its path lazily. Mutators only call
 * invalidate, and getPathShape then rebuilds through updateGeometry, which lets the subclass's
 * computeOrientation fill the path and caches the bounds of the path and the visible labels.
 * attach must supply the canvas and model edge before end points are read, because both ends are
 * looked up through them. writeState and readState store the bends and anchor offsets in a fixed
 * order.
 */
package geometry;

import app.graph.Edge;
import app.graph.ListCell;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Edge drawing: bends, the anchors of both ends, labels, the ports the ends are bound to, and
 * the path computed from them.
 */
public abstract class BaseEdge {
    protected BendList bendList = new BendList();
    protected Shape boundingShape;
    protected GeneralPath path = new GeneralPath();

    private EndpointAnchor sourceAnchor = new EndpointAnchor(0, 0);
    private EndpointAnchor targetAnchor = new EndpointAnchor(0, 0);
    private final ArrayList labels = new ArrayList();
    private NodePort sourcePort;
    private NodePort targetPort;
    private Canvas canvas;
    private Edge edge;
    /**
     * Starts true so the first getPathShape builds the path; boundingShape only reflects the path
     * while this is false.
     */
    private boolean dirty = true;

    public BaseEdge() {
    }

    /** A copy of the bends, anchors and labels of the given drawing. */
    public BaseEdge(BaseEdge other) {
        // Each bend is recreated through addBend so the new bends belong to this drawing; anchors
        // and label objects are shared with the copied drawing, while canvas, model edge and ports
        // stay unset until attach or the port setters.
        for (ListCell c = other.bendList.firstCell(); c != null; c = c.next()) {
            Bend h = (Bend) c.value();
            addBend(h.getX(), h.getY());
        }
        sourceAnchor = other.sourceAnchor;
        targetAnchor = other.targetAnchor;
        labels.addAll(other.labels);
    }

    public abstract BaseEdge createCopy(BaseEdge edge);

    /** Fills path from the end points and bends; the clipped end points go to the arguments. */
    protected abstract byte computeOrientation(Point2D start, Point2D end);

    void attach(Canvas canvas, Edge edge) {
        this.canvas = canvas;
        this.edge = edge;
        invalidate();
    }

    public Edge getModelEdge() {
        return edge;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void invalidate() {
        dirty = true;
        boundingShape = null;
    }

    public boolean needsUpdate() {
        return dirty;
    }

    public void updateGeometry() {
        // The path is cleared first because computeOrientation appends to it; the point arguments
        // are fresh and the clipped values written into them are discarded here.
        path.reset();
        computeOrientation(new Point2D.Double(), new Point2D.Double());
        dirty = false;
        boundingShape = expandBounds(null);
    }

    public Shape getPathShape() {
        if (needsUpdate()) {
            updateGeometry();
        }
        return path;
    }

    public Bend addBend(double x, double y) {
        Bend h = new Bend(this, x, y);
        bendList.add(h);
        invalidate();
        return h;
    }

    public int bendCount() {
        return bendList.size();
    }

    public Bend getBend(int i) {
        return (Bend) bendList.elementAt(i);
    }

    public EndpointAnchor getSourceAnchor() {
        return sourceAnchor;
    }

    public EndpointAnchor getTargetAnchor() {
        return targetAnchor;
    }

    public void setSourceAnchor(EndpointAnchor anchor) {
        sourceAnchor = anchor;
        invalidate();
    }

    public void setTargetAnchor(EndpointAnchor anchor) {
        targetAnchor = anchor;
        invalidate();
    }

    public NodeDrawing getSourceConfig() {
        return canvas.getConfig(edge.source());
    }

    public NodeDrawing getTargetConfig() {
        return canvas.getConfig(edge.target());
    }

    /** The source end: the source node's center moved by the source anchor. */
    public Point2D getStartPoint() {
        NodeDrawing c = getSourceConfig();
        return new Point2D.Double(sourceAnchor.getX(c), sourceAnchor.getY(c));
    }

    public Point2D getEndPoint() {
        NodeDrawing c = getTargetConfig();
        return new Point2D.Double(targetAnchor.getX(c), targetAnchor.getY(c));
    }

    public int labelCount() {
        return labels.size();
    }

    public TextBlock getLabel(int i) {
        return (TextBlock) labels.get(i);
    }

    public void addLabel(TextBlock label) {
        labels.add(label);
        invalidate();
    }

    public NodePort getSourcePort() {
        return sourcePort;
    }

    public NodePort getTargetPort() {
        return targetPort;
    }

    /** Binds the source end to a port and places it there. */
    public void setSourcePort(NodePort port) {
        sourcePort = port;
        // A null port, or one without geometry, only rebinds the end and keeps the current anchor
        // and path; otherwise the port's geometry becomes the anchor, which also invalidates.
        if (port != null && port.getGeometry() != null) {
            setSourceAnchor(port.getGeometry());
        }
    }

    public void setTargetPort(NodePort port) {
        targetPort = port;
        if (port != null && port.getGeometry() != null) {
            setTargetAnchor(port.getGeometry());
        }
    }

    /** 1 when the point is within 5 of the path, else 0. */
    public int segmentIndexAt(double x, double y) {
        double[] c = new double[6];
        double lx = 0;
        double ly = 0;
        // Curves are flattened with flatness 1, so only line segments are tested; lx and ly carry
        // the previous segment's end, starting from the move-to point.
        for (PathIterator it = getPathShape().getPathIterator(null, 1); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            // A squared distance below 25 means closer than 5: for a path from (0,0) to (10,0),
            // the point (5,3) gives 9 and hits, while (5,6) gives 36 and misses.
            if (type == PathIterator.SEG_LINETO && Line2D.ptSegDistSq(lx, ly, c[0], c[1], x, y) < 25) {
                return 1;
            }
            lx = c[0];
            ly = c[1];
        }
        return 0;
    }

    /** The bounds of the path and of the visible labels. */
    Rectangle2D.Float expandBounds(Rectangle2D.Float bounds) {
        Rectangle2D r = path.getBounds2D();
        if (bounds == null) {
            bounds = new Rectangle2D.Float();
        }
        // setRect overwrites whatever the passed rectangle held, so a reused rectangle keeps no
        // old bounds before the label boxes are unioned in.
        bounds.setRect(r);
        for (int i = 0; i < labelCount(); i++) {
            TextBlock label = getLabel(i);
            if (label.isVisible()) {
                bounds.add(new Rectangle2D.Double(label.getBounds().x, label.getBounds().y,
                    label.getBounds().width, label.getBounds().height));
            }
        }
        return bounds;
    }

    public void writeState(ObjectOutputStream out) throws IOException {
        // The layout is the bend count, each bend's x then y, then source dx, dy and target dx,
        // dy; readState reads in exactly this order, and labels and ports are not written.
        out.writeInt(bendCount());
        for (ListCell c = bendList.firstCell(); c != null; c = c.next()) {
            Bend h = (Bend) c.value();
            out.writeDouble(h.getX());
            out.writeDouble(h.getY());
        }
        out.writeDouble(sourceAnchor.getDx());
        out.writeDouble(sourceAnchor.getDy());
        out.writeDouble(targetAnchor.getDx());
        out.writeDouble(targetAnchor.getDy());
    }

    public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
        bendList.clear();
        for (int n = in.readInt(); n > 0; n--) {
            // Java evaluates arguments left to right, so x is read before y; each addBend also
            // invalidates the path.
            addBend(in.readDouble(), in.readDouble());
        }
        // Anchors come back as new EndpointAnchor objects built from the stored offsets, not as
        // the port geometry objects they may have been.
        sourceAnchor = new EndpointAnchor(in.readDouble(), in.readDouble());
        targetAnchor = new EndpointAnchor(in.readDouble(), in.readDouble());
        invalidate();
    }
}
