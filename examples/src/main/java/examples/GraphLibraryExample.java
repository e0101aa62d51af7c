package examples;

import a.f.tree.TreeLayout;
import app.chart.label.EdgeReversalStage;
import app.chart.label.FixNodeLayoutStage;
import app.graph.NodeIterator;
import app.graph.ObjectMap;
import app.graph.Vertex;
import app.io.graphml.GraphMLReader;
import app.io.graphml.GraphMLWriter;
import app.reflect.MapUtil;
import geometry.Canvas;
import geometry.PolylineEdge;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * The graph library of 001_app: a small tree whose edge c->a points toward the root is laid out by the
 * tree layout inside the edge-reversal and fixed-node stages, written as GraphML and read back.
 * Prints the node positions after the layout, the document, and the positions read back.
 */
public class GraphLibraryExample {
  public static void main(String[] args) throws Exception {
    Canvas canvas = new Canvas();
    String[] names = {"root", "a", "b", "c"};
    Vertex[] v = new Vertex[names.length];
    for (int i = 0; i < v.length; i++) {
      v[i] = canvas.createNodeWithSize(30, 30);
      canvas.setLocation(v[i], 100 * i, 0);
    }
    canvas.createEdge(v[0], v[1], new PolylineEdge());
    canvas.createEdge(v[0], v[2], new PolylineEdge());
    canvas.createEdge(v[3], v[1], new PolylineEdge());

    ObjectMap reversed = MapUtil.createMap(new HashMap());
    EdgeReversalStage.reverseEdgesBelowRoot(canvas, v[0], reversed);
    canvas.addDataProvider(EdgeReversalStage.REVERSE_EDGES_KEY, reversed);
    ObjectMap fixed = MapUtil.createMap(new HashMap());
    fixed.setBool(v[0], true);
    canvas.addDataProvider(FixNodeLayoutStage.FIXED_NODE_KEY, fixed);
    new FixNodeLayoutStage(new EdgeReversalStage(new TreeLayout((byte) 0, 40, 20))).doLayout(canvas);
    print("laid out", canvas);

    StringWriter out = new StringWriter();
    new GraphMLWriter().write(canvas, out);
    System.out.println(out);

    Canvas read = new Canvas();
    new GraphMLReader().read(new ByteArrayInputStream(out.toString().getBytes("UTF-8")), read);
    print("read back", read);
  }

  private static void print(String title, Canvas canvas) {
    System.out.println(title + ":");
    for (NodeIterator it = canvas.nodes(); it.ok(); it.next())
      System.out.println("  node " + it.node().index() + " at " + canvas.getNodeBox(it.node()));
  }
}
