/*
 * Holds a node's box and ports. Before attach it uses its own NodeBox; after attach it reads and
 * writes the canvas's box for the vertex, so size and location changes show in the canvas layout.
 * attach points every port already added back at this drawing, and addPort does the same for ports
 * added later.
 */
package geometry;

import app.chart.label.NodeBox;
import app.graph.Vertex;
import java.util.ArrayList;

/**
 * Node drawing: the node's box and its ports. Once on a Canvas the box is the canvas's box of
 * the node.
 */
public class NodeDrawing {
    private NodeBox box = new NodeBox();
    private Canvas canvas;
    private Vertex vertex;
    /**
     * Package-visible so Canvas.setNodeRealizer can carry over the ports of a previous drawing.
     */
    final ArrayList ports = new ArrayList();

    public NodeDrawing() {
    }

    void attach(Canvas canvas, Vertex vertex) {
        this.canvas = canvas;
        this.vertex = vertex;
        // Replaces the private box, so values set before attach are dropped here;
        // Canvas.setNodeRealizer copies size and location into the canvas box before it calls
        // attach.
        this.box = canvas.getNodeBox(vertex);
        for (int i = 0; i < ports.size(); i++) {
            ((NodePort) ports.get(i)).setConfig(this);
        }
    }

    public Vertex getVertex() {
        return vertex;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public double getX() {
        return box.getX();
    }

    public double getY() {
        return box.getY();
    }

    public double getWidth() {
        return box.getWidth();
    }

    public double getHeight() {
        return box.getHeight();
    }

    public double getCenterX() {
        return box.getCenterX();
    }

    public double getCenterY() {
        return box.getCenterY();
    }

    public void setSize(double width, double height) {
        box.setSize(width, height);
    }

    public void setLocation(double x, double y) {
        box.setLocation(x, y);
    }

    /** How far the box reaches above its center. */
    public double getExtent() {
        // Half the height: a box 30 high reaches 15 above its center.
        return box.getHeight() / 2;
    }

    public boolean contains(double x, double y) {
        // Border points count as inside: a 30 by 30 box at (0, 0) contains (30, 30).
        return x >= box.getX() && x <= box.getX() + box.getWidth()
            && y >= box.getY() && y <= box.getY() + box.getHeight();
    }

    public void addPort(NodePort port) {
        ports.add(port);
        port.setConfig(this);
    }

    public int portCount() {
        return ports.size();
    }

    public NodePort getPort(int i) {
        return (NodePort) ports.get(i);
    }
}
