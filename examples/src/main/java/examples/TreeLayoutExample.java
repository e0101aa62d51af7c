package examples;

import a.f.tree.TreeLayout;
import app.chart.label.AnchorLabelModel;
import app.chart.label.EdgeReversalStage;
import app.chart.label.FixNodeLayoutStage;
import app.chart.label.LayoutContext;
import app.chart.label.PathBuilder;
import app.geom.RotatedRect;
import app.geom.Size;
import app.graph.ArcIterator;
import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.ObjectMap;
import app.graph.Vertex;
import app.reflect.MapUtil;
import java.util.HashMap;

/**
 * Lays out a small tree whose edge c->a points toward the root: the edges below the root are turned
 * for the tree layout and turned back after, the root keeps its place; then puts a label east of the
 * root. Prints the nodes, the edge bends and the label box.
 */
public class TreeLayoutExample {
  public static void main(String[] args) {
    LayoutContext g = new LayoutContext();
    String[] names = {"root", "a", "b", "c"};
    Vertex[] v = new Vertex[names.length];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
      g.setLocation(v[i], 100 * i, 0);
    }
    g.createEdge(v[0], v[1]);
    g.createEdge(v[0], v[2]);
    g.createEdge(v[3], v[1]);

    ObjectMap reversed = MapUtil.createMap(new HashMap());
    EdgeReversalStage.reverseEdgesBelowRoot(g, v[0], reversed);
    g.addDataProvider(EdgeReversalStage.REVERSE_EDGES_KEY, reversed);
    ObjectMap fixed = MapUtil.createMap(new HashMap());
    fixed.setBool(v[0], true);
    g.addDataProvider(FixNodeLayoutStage.FIXED_NODE_KEY, fixed);
    new FixNodeLayoutStage(new EdgeReversalStage(new TreeLayout((byte) 0, 40, 20))).doLayout(g);

    for (EdgeIterator it = g.nodes(); it.ok(); it.next())
      System.out.println(names[it.node().index()] + " at " + g.getNodeBox(it.node()));
    for (ArcIterator it = g.edges(); it.ok(); it.next()) {
      Edge e = it.edge();
      PathBuilder path = g.getPath(e);
      StringBuilder bends = new StringBuilder();
      for (int i = 0; i < path.getBendCount(); i++)
        bends.append(' ').append(path.getBend(i));
      System.out.println(names[e.source().index()] + "->" + names[e.target().index()] + " bends" + bends);
    }
    RotatedRect label = new AnchorLabelModel(0x1FFFF).getPlacement(new Size(40, 12), g.getNodeBox(v[0]),
        Integer.valueOf(AnchorLabelModel.ANCHOR_EAST));
    System.out.println("label east of root: " + label.getBounds());
  }
}
