/*
 * Keeps an edge's bend list and answers geometric queries on the path from start point through
 * each bend to end point. It inserts bends where a point hits a segment, finds the segment lying
 * within 5 units of a point, computes bounds that include the end anchors and visible labels, and
 * tests intersection with a rectangle. Self-loops with fewer than two bends fall back to BaseEdge
 * for segment hits and bounds, and computeOrientation adds a bend to a bendless self-loop. A
 * curved flag chooses the orientation routine and is written after a version byte. Edits that
 * change the shape call invalidate.
 */
package geometry;

import app.geom.Rect;
import graphkit.io.InvalidFormatException;
import app.graph.ListCell;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

// Edge drawn as a polyline from its start point through its bends to its end point.
public class PolylineEdge extends BaseEdge {

    public static boolean globalFlag;

    /**
     * Chooses the curved orientation routine over the straight one and is saved by writeState.
     */
    private boolean curved = false;

    public PolylineEdge() {
    }

    public PolylineEdge(BaseEdge edge) {
        super(edge);
        // Copies curved only from another PolylineEdge; for any other source edge it stays false.
        if (edge instanceof PolylineEdge) {
            curved = ((PolylineEdge) edge).getCurved();
        }
    }

    public BaseEdge createCopy(BaseEdge edge) {
        return new PolylineEdge(edge);
    }

    public void setCurved(boolean flag) {
        // Invalidates only on an actual change.
        if (flag != curved) {
            curved = flag;
            invalidate();
        }
    }

    public boolean getCurved() {
        return curved;
    }

    public Bend insertPoint(double x, double y, Bend bend, int side) {
        Bend handle = new Bend(this, x, y);
        insertHandle(handle, bend, side);
        return handle;
    }

    public void insertHandle(Bend handle, Bend bend, int side) {
        // Side 0 places the handle after the given bend; any other side value places it before.
        if (side == 0) {
            if (bendList.size() > 0 && bend == bendList.last()) {
                bendList.insertAfter(handle, bendList.lastCell());
            } else {
                bendList.insertAfter(handle, bendList.cellOf(bend));
            }
            invalidate();
            return;
        }
        if (bendList.size() > 0 && bend == bendList.first()) {
            bendList.insertBefore(handle, bendList.firstCell());
        } else {
            bendList.insertBefore(handle, bendList.cellOf(bend));
        }
        invalidate();
    }


    /**
     * A hit on segment i goes before bend i-1, splitting that segment; a hit on the last segment
     * or on none appends a new bend.
     */
    public Bend handleAt(double x, double y) {
        int index = segmentIndexAt(x, y);
        if (index <= 0) {
            return addBend(x, y);
        } else if (index <= bendList.size()) {
            return insertPoint(x, y, (Bend) bendList.elementAt(index - 1), 1);
        }
        return addBend(x, y);
    }

    public Bend removeHandle(Bend handle) {
        bendList.remove(handle);
        invalidate();
        return handle;
    }

    public int segmentIndexAt(double x, double y) {
        // Segment numbering for these self-loops comes from BaseEdge.
        if (getModelEdge().isSelfLoop() && bendCount() < 2) {
            return super.segmentIndexAt(x, y);
        }
        // Refreshes the geometry first so the start and end points reflect the current bends.
        if (needsUpdate()) {
            updateGeometry();
        }
        Point2D start = getStartPoint();
        double sx = start.getX();
        double sy = start.getY();
        // Segments are numbered from 1 because 0 means no hit.
        int segmentCount = 1;
        ListCell it = bendList.firstCell();
        while (it != null) {
            Bend handle = (Bend) it.value();
            double hx = handle.getX();
            double hy = handle.getY();
            double d = Line2D.ptSegDistSq(sx, sy, hx, hy, x, y);
            // Squared distance against 25 means a hit lies strictly within 5 units; a point offset
            // by 3 and 4 gives exactly 25 and does not count.
            int c = d < 25.0 ? -1 : (d == 25.0 ? 0 : 1);
            if (c < 0) {
                // The first segment in range wins, so near a bend the earlier segment takes the
                // hit.
                return segmentCount;
            }
            sx = hx;
            sy = hy;
            it = it.next();
            segmentCount++;
        }
        Point2D absolute = getEndPoint();
        double ex = absolute.getX();
        double ey = absolute.getY();
        // Last segment, from the final bend to the end point, numbered bendCount + 1.
        double d = Line2D.ptSegDistSq(sx, sy, ex, ey, x, y);
        int c = d < 25.0 ? -1 : (d == 25.0 ? 0 : 1);
        if (c < 0) {
            return segmentCount;
        }
        return 0;
    }

    Rectangle2D.Float expandBounds(Rectangle2D.Float oa) {
        // Non-loop edges and loops with two or more bends get polyline bounds; other loops take
        // the base bounds plus their single bend.
        if (!getModelEdge().isSelfLoop() || bendCount() >= 2) {
        } else {
            Rectangle2D.Float rectangle = super.expandBounds(oa);
            if (bendCount() == 1) {
                Bend handle = bendList.firstBend();
                rectangle.add(handle.getX(), handle.getY());
            }
            return rectangle;
        }
        Point2D point = getEndPoint();
        // Reuses the caller's rectangle when one is given; otherwise it starts a new 1 by 1 box at
        // the end point.
        if (oa != null) {
            oa.setFrame(point.getX(), point.getY(), 1.0D, 1.0D);
        } else {
            oa = new Rectangle2D.Float((float) point.getX(), (float) point.getY(),
                1.0f, 1.0f);
        }
        for (ListCell bends = bendList.firstCell();
             bends != null; bends = bends.next()) {
            Bend handle = (Bend) bends.value();
            oa.add(handle.getX(), handle.getY());
        }
        EndpointAnchor anchor = getSourceAnchor();
        EndpointAnchor targetAnchor = getTargetAnchor();
        anchor.addToBounds(oa, getSourceConfig());
        targetAnchor.addToBounds(oa, getTargetConfig());

        // Keeps the box edges as min and max values so labels can only widen it. A box spanning x
        // 0 to 10 with a label at x 8 and width 5 ends at 13.
        double dx = oa.getX() + oa.getWidth();
        double dy = oa.getY() + oa.getHeight();
        double d1 = oa.getX();
        double d2 = oa.getY();
        // Grow the box by every visible label that shows text or an icon.
        for (int index = labelCount() - 1;
             index >= 0; index--) {
            TextBlock ug = getLabel(index);
            if (ug.isVisible() && (ug.getText().length() != 0 || ug.getIcon() != null)) {
                Rect rect = ug.getBounds();
                dx = Math.max(rect.x + rect.width, dx);
                d1 = Math.min(rect.x, d1);
                dy = Math.max(rect.y + rect.height, dy);
                d2 = Math.min(rect.y, d2);
            }
        }

        oa.setFrame(d1, d2, dx - d1, dy - d2);
        return oa;
    }

    public boolean intersects(Rectangle2D rectangle, boolean flag) {
        // A current bounding shape that misses the rectangle rejects early; a stale or missing
        // shape forces the full test.
        if (needsUpdate() || boundingShape == null
            || boundingShape.intersects(rectangle)) {
            if (bendList.size() > 0) {
                ListCell bends = bendList.firstCell();
                while (bends != null) {
                    Bend handle = (Bend) bends.value();
                    if (rectangle.contains(handle.getX(), handle.getY())) {
                        return true;
                    }
                    bends = bends.next();
                }
            }
            Point2D relAnchor = getEndPoint();
            // An end point inside the rectangle skips the remaining tests and reaches the final
            // return true.
            if (!rectangle.contains(relAnchor)) {
                Point2D absAnchor = getStartPoint();
                if (rectangle.contains(absAnchor)) {
                    return true;
                }
                // Labels count only when the caller asks for them, using the same visibility test
                // as the bounds.
                if (flag) {
                    for (int index = labelCount() - 1;
                         index >= 0; index--) {
                        TextBlock ug = getLabel(index);
                        if (ug.isVisible() && (ug.getText().length() != 0 || ug.getIcon() != null)) {
                            Rect rect = ug.getBounds();
                            if (rectangle.intersects(rect.x,
                                rect.y,
                                rect.width,
                                rect.height)) {
                                return true;
                            }
                        }
                    }
                }
                double x = absAnchor.getX();
                double y = absAnchor.getY();
                // Without bends, the path is the single segment from start to end.
                if (bendList.size() <= 0) {
                    return rectangle.intersectsLine(x, y,
                        relAnchor.getX(),
                        relAnchor.getY());
                }
                ListCell bends = bendList.firstCell();
                // Tests each segment from start through the bends, carrying the previous point
                // forward, then tests the last bend to the end point.
                while (true) {
                    if (bends != null) {
                        Bend handle = (Bend) bends.value();
                        boolean intersect = rectangle.intersectsLine(x, y,
                            handle.getX(), handle.getY());
                        if (!intersect) {
                            x = handle.getX();
                            y = handle.getY();
                            bends = bends.next();
                        } else {
                            return true;
                        }
                        continue;
                    }
                    if (rectangle.intersectsLine(x, y, relAnchor.getX(),
                        relAnchor.getY())) {
                        return true;
                    }
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    protected byte computeOrientation(Point2D point2d, Point2D point2d1) {
        boolean flag = false;
        if (getModelEdge().isSelfLoop()
            && bendCount() == 0) {
            flag = true;
            NodeDrawing ck = getSourceConfig();
            // Adds a bend at the source anchor's x, 10 plus the node extent less in y. This
            // changes the bend list, and later calls then see one bend.
            addBend(getSourceAnchor().getX(ck),
                getSourceAnchor().getY(ck) -
                    10.0D - ck.getExtent());
        } else if (getModelEdge().isSelfLoop()
            && bendCount() == 1) {
            flag = true;
        }
        // Self-loops with zero or one bend use loop orientation; loops with two or more follow the
        // curved flag like other edges.
        if (flag) {
            return SideResolver.orientLoop(this, path,
                point2d, point2d1);
        }
        if (curved) {
            return SideResolver.orientCurved(this, path, point2d,
                point2d1);
        }
        return SideResolver.orientStraight(this, path, point2d,
            point2d1);
    }

    public void appendPath(PathConsumer helper) {
        helper.addPath(getPathShape().getPathIterator(null));
    }

    public void writeState(ObjectOutputStream objectoutputstream) throws IOException {
        // Format 1 writes the base state and then curved; readState also accepts format 0, which
        // has no curved flag.
        objectoutputstream.writeByte(1);
        super.writeState(objectoutputstream);
        objectoutputstream.writeBoolean(curved);
    }

    public void readState(ObjectInputStream objectinputstream) throws IOException, ClassNotFoundException {
        int ver = objectinputstream.readByte();
        switch (ver) {
            case 0:
                super.readState(objectinputstream);
                curved = false;
                break;
            case 1:
                super.readState(objectinputstream);
                curved = objectinputstream.readBoolean();
                break;
            // Any other format byte is rejected.
            default:
                throw new InvalidFormatException();
        }
    }
}
