package geometry;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import javax.swing.SwingUtilities;

/**
 * Base of the mouse tools. Once set on a view it receives the view's left-button events in world
 * coordinates; an interaction runs from a press until endInteraction.
 */
public class BaseTool implements MouseListener, MouseMotionListener {
    protected Canvas graph;
    protected CanvasView view;
    protected MouseEvent lastEvent;
    private boolean editing;
    private boolean interacting;

    public BaseTool() {
    }

    public BaseTool(ToolContext context) {
        if (context != null) {
            setView(context.getView());
        }
    }

    /** Moves the tool to the given view; null takes it off its view. */
    public void setView(CanvasView view) {
        if (this.view != null) {
            this.view.removeMouseListener(this);
            this.view.removeMouseMotionListener(this);
        }
        this.view = view;
        graph = view == null ? null : view.getCanvas();
        if (view != null) {
            view.addMouseListener(this);
            view.addMouseMotionListener(this);
        }
    }

    public Canvas getCanvas() {
        return graph;
    }

    public double translateX(int x) {
        return view.toWorldX(x);
    }

    public double translateY(int y) {
        return view.toWorldY(y);
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public boolean isEditing() {
        return editing;
    }

    /** No more drag or release events reach the tool until the next press. */
    public void endInteraction() {
        interacting = false;
    }

    public HitResult findHits(double x, double y, int tolerance, boolean firstOnly) {
        return new HitResult(graph, x, y, firstOnly, HitResult.NODES | HitResult.PORTS, tolerance);
    }

    /** Shows whether an item is under the mouse. */
    public void processHits(HitResult hits) {
        view.setMode(hits.getHitItem() != null ? 1 : 0);
    }

    public void mousePressedLeft(double x, double y) {
    }

    public void mouseDraggedLeft(double x, double y) {
    }

    public void mouseReleasedLeft(double x, double y) {
    }

    public void releaseAtCursor() {
    }

    public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            lastEvent = e;
            interacting = true;
            mousePressedLeft(translateX(e.getX()), translateY(e.getY()));
        }
    }

    public void mouseDragged(MouseEvent e) {
        if (interacting && SwingUtilities.isLeftMouseButton(e)) {
            lastEvent = e;
            mouseDraggedLeft(translateX(e.getX()), translateY(e.getY()));
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (interacting && SwingUtilities.isLeftMouseButton(e)) {
            lastEvent = e;
            mouseReleasedLeft(translateX(e.getX()), translateY(e.getY()));
        }
    }

    public void mouseMoved(MouseEvent e) {
        lastEvent = e;
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
}
