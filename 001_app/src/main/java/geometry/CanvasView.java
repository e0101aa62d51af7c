/*
 * Paints a Canvas in Swing: each node that has a NodeDrawing becomes a filled box, orange when
 * selected and light gray otherwise, with a black outline, and each edge drawing's path is drawn
 * after all nodes. The view point (viewX, viewY) is the world point shown at the upper-left
 * corner. toWorldX and toWorldY invert the paint transform so pixel positions map back to canvas
 * coordinates. The mode value is only stored and read back here.
 */
package geometry;

import app.graph.ArcIterator;
import app.graph.NodeIterator;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import javax.swing.JComponent;

/**
 * Swing component that shows a Canvas, with a scroll offset and a zoom.
 */
public class CanvasView extends JComponent {
    private final Canvas canvas;
    private double viewX;
    private double viewY;
    private final double zoom = 1;
    private int mode;

    public CanvasView(Canvas canvas) {
        this.canvas = canvas;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    /** Shows the world point (x, y) at the upper-left corner. */
    public void setViewPoint(double x, double y) {
        viewX = x;
        viewY = y;
        repaint();
    }

    public double toWorldX(int x) {
        // Inverse of the paint transform: with viewX 100 and zoom 1, pixel 20 maps to world x 120.
        return viewX + x / zoom;
    }

    public double toWorldY(int y) {
        return viewY + y / zoom;
    }

    public void refresh() {
        repaint();
    }

    /** 0 idle, 1 an item is being moved. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    protected void paintComponent(Graphics g) {
        // Works on a copy of the graphics so the transform added below does not carry over to
        // other painting; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        // Maps world (x, y) to screen ((x - viewX) * zoom, (y - viewY) * zoom).
        g2.transform(new AffineTransform(zoom, 0, 0, zoom, -viewX * zoom, -viewY * zoom));
        for (NodeIterator it = canvas.nodes(); it.ok(); it.next()) {
            NodeDrawing c = canvas.getConfig(it.node());
            if (c == null) {
                continue;
            }
            Rectangle2D box = new Rectangle2D.Double(c.getX(), c.getY(), c.getWidth(), c.getHeight());
            g2.setColor(canvas.isSelected(it.node()) ? Color.ORANGE : Color.LIGHT_GRAY);
            g2.fill(box);
            g2.setColor(Color.BLACK);
            g2.draw(box);
        }
        // Edges are painted after every node, so their paths lie over the node boxes; an edge
        // without a drawing is skipped.
        for (ArcIterator it = canvas.edges(); it.ok(); it.next()) {
            BaseEdge drawing = canvas.getBaseEdge(it.edge());
            if (drawing != null) {
                g2.draw(drawing.getPathShape());
            }
        }
        g2.dispose();
    }
}
