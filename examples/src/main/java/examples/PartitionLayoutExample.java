package examples;

import app.chart.label.LayoutContext;
import app.chart.label.PathBuilder;
import app.graph.Edge;
import app.graph.Vertex;
import app.layout.Orientation;
import app.layout.layered.LayeredKeys;
import app.layout.partition.PartitionLayouter;
import app.reflect.MapUtil;
import app.reflect.PortDataUtil;
import java.util.HashMap;

/**
 * Lays out a small graph with the partition layouter of 001_app and prints the node boxes and
 * the edge routes.
 */
public class PartitionLayoutExample {
    public static void main(String[] args) {
        LayoutContext graph = new LayoutContext();
        String[] names = {"a", "b", "c", "d"};
        Vertex[] nodes = new Vertex[names.length];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = graph.createNode();
            graph.setSize(nodes[i], 40, 30);
        }
        int[][] edges = {{0, 1}, {1, 2}, {0, 2}, {0, 3}, {3, 2}};
        for (int i = 0; i < edges.length; i++)
            graph.createEdge(nodes[edges[i][0]], nodes[edges[i][1]]);
        graph.addDataProvider("PARTITION_ORIENTATION_DPKEY", PortDataUtil.of(Orientation.TOP_TO_BOTTOM));
        graph.addDataProvider(LayeredKeys.NODE_INFO_KEY, MapUtil.createEdgeMap(new HashMap()));

        new PartitionLayouter(Orientation.TOP_TO_BOTTOM).doLayout(graph);

        for (int i = 0; i < nodes.length; i++)
            System.out.println(names[i] + " " + graph.getNodeBox(nodes[i]));
        Edge[] all = graph.getEdgeArray();
        for (int i = 0; i < all.length; i++) {
            StringBuilder route = new StringBuilder();
            route.append(graph.getSourcePoint(all[i]));
            PathBuilder path = graph.getPath(all[i]);
            for (int b = 0; b < path.getBendCount(); b++)
                route.append(" ").append(path.getBend(b));
            route.append(" ").append(graph.getTargetPoint(all[i]));
            System.out.println(names[all[i].source().index()] + "->" + names[all[i].target().index()] + ": " + route);
        }
    }
}
