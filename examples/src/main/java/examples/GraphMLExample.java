package examples;

import app.graph.Edge;
import app.graph.Vertex;
import app.io.graphml.GraphMLReader;
import app.io.graphml.GraphMLWriter;
import geometry.BaseEdge;
import geometry.Canvas;
import geometry.DefaultSerializer;
import geometry.PolylineEdge;
import geometry.PortGeometry;
import geometry.TextBlock;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;

/**
 * The GraphML library: writes a small drawing (two nodes, a port, a smoothed edge with a bend and
 * a label), reads the text back into a new canvas and prints what was read.
 */
public class GraphMLExample {
    public static void main(String[] args) throws Exception {
        Canvas canvas = new Canvas();
        Vertex a = canvas.createNodeWithSize(40, 40);
        Vertex b = canvas.createNodeWithSize(40, 40);
        canvas.setLocation(b, 120, 0);
        DefaultSerializer port = new DefaultSerializer();
        port.setGeometry(new PortGeometry(20, 0));
        canvas.getConfig(a).addPort(port);
        PolylineEdge drawing = new PolylineEdge();
        drawing.setCurved(true);
        drawing.addBend(80, 60);
        drawing.addLabel(new TextBlock("a to b"));
        canvas.createEdge(a, b, drawing);
        drawing.setSourcePort(port);

        StringWriter out = new StringWriter();
        new GraphMLWriter().write(canvas, out);
        System.out.println(out);

        Canvas read = new Canvas();
        new GraphMLReader().read(new ByteArrayInputStream(out.toString().getBytes("UTF-8")), read);
        Edge e = read.getEdgeArray()[0];
        BaseEdge edge = read.getBaseEdge(e);
        System.out.println("read " + read.nodeCount() + " nodes, edge " + e + " smoothed="
            + ((PolylineEdge) edge).getCurved() + " bends=" + edge.bendCount()
            + " label=\"" + edge.getLabel(0).getText() + "\" source port at " + edge.getStartPoint());
    }
}
