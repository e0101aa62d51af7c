package app.chart.label;

import app.graph.Edge;
import app.graph.ArcIterator;
import app.graph.DirectedGraph;
import app.graph.DataProvider;
import app.graph.ObjectMap;
import app.graph.NodeIterator;
import app.graph.Vertex;
import app.reflect.ArrayOrder;

/**
 * Ensures a canonic order of nodes and edges that is independent of the order in which they appear in the
 * graph. This is achieved by rearranging the nodes and edges in the graph data structure according to an external
 * order which is defined by a node or edge DataProvider, respectively. Both providers are set via the
 * following DataProvider keys:
 * <p/>
 * {@link #COMPARABLE_NODE_DPKEY} provides a DataProvider that maps nodes to  {@link java.lang.Comparable} objects
 * {@link #COMPARABLE_EDGE_DPKEY} provides a DataProvider that maps edges to  {@link java.lang.Comparable} objects
 * <p/>
 * Both providers are required; if one of them is missing, an {@link IllegalStateException} is thrown.
 */
public class NormalizingOrderStage extends LayoutStage
{
    /**
     * A key of an object that provides a DataProvider for node order.
     * This provider must map nodes to {@link Comparable} objects.
     */
    public static final Object  COMPARABLE_NODE_DPKEY = "y.layout.NormalizingGraphElementOrderStage.COMPARABLE_NODE_DPKEY";

    /**
     * A key of an object that provides a DataProvider for edge order.
     * This provider must map edges to {@link Comparable} objects.
     */
    public static final Object  COMPARABLE_EDGE_DPKEY = "y.layout.NormalizingGraphElementOrderStage.COMPARABLE_EDGE_DPKEY";

    public static int   counter;
		
	/**
     * Creates a new instance of this stage that is ready to be applied to a graph.
     * Before applying this stage, the {@link Comparable}-objects to be used for the
     * ordering of the nodes and edges have to be registered with the graph by means
     * of corresponding DataProvider objects using the keys {@link #COMPARABLE_NODE_DPKEY},
     * {@link #COMPARABLE_EDGE_DPKEY}.
     */
    public NormalizingOrderStage() {
	}

	/**
	 * Creates a new instance of this stage using <code>coreLayouter</code> as the
	 * layout algorithm to be applied to the graph.
	 * Before applying this stage, the {@link Comparable}-objects to be used for the
	 * ordering of the nodes and edges have to be registered with the graph by means
	 * of corresponding DataProvider objects using the keys {@link #COMPARABLE_NODE_DPKEY},
	 * {@link #COMPARABLE_EDGE_DPKEY}.
	 */
    public NormalizingOrderStage(Layouter coreLayouter) {
		super(coreLayouter);
	}

	/**
	 * Returns <code>true</code>.
	 */
	public boolean canLayout(LayoutContext context) {
		return true;
	}

	/**
	 * Performs the layout on the specified graph. First, the nodes and edges are sorted
	 * by the {@link Comparable} objects registered under the two keys and reinserted into
	 * the graph in that order, and then, the core algorithm is applied.
	 * Throws an {@link IllegalStateException} if either DataProvider is not registered.
	 */
	public void doLayout(LayoutContext context)
	{
			Vertex[] nodes = context.getNodeArray();
			Edge[] edges = context.getEdgeArray();
			DataProvider nodeComparables = context.getDataProvider(COMPARABLE_NODE_DPKEY);
			DataProvider edgeComparables = context.getDataProvider(COMPARABLE_EDGE_DPKEY);

			// Both lookups are checked before anything is sorted or hidden, so a missing key
			// leaves the graph unchanged.
			if (nodeComparables == null)
			{
				throw new IllegalStateException("Required DataProvider not registered with graph using key COMPARABLE_NODE_DPKEY.");
			}
			if (edgeComparables == null)
			{
				throw new IllegalStateException("Required DataProvider not registered with graph using key COMPARABLE_EDGE_DPKEY.");
			}

			// Both arrays are sorted before anything is hidden, so the comparators read the data
			// lookups while every element is still in the graph.
			ArrayOrder.sort(nodes, ArrayOrder.createComparator(nodeComparables));
			ArrayOrder.sort(edges, ArrayOrder.createComparator(edgeComparables));
		//--------------------------------------------------------------------------------
			// take all elements out of the graph, then put them back in sorted order
			for (int i = 0; i < edges.length; ++i)
			{
				// Edges are hidden before nodes because an edge cannot stay in the graph without
				// its end nodes.
				context.hideEdge(edges[i]);
      		}
       		for (int i = 0; i < nodes.length ; ++i)
       		{
       			context.hideVertex(nodes[i]);
       		}
		//---------------------------------------------------------------------------------
    		for(int i = 0; i < nodes.length; ++i)
      			context.unhideVertex(nodes[i]); 
      		
		//---------------------------------------------------------------------------------
    		for (int i = 0; i < edges.length; ++i)
			{
      			// Restoring in sorted order makes the graph's edge sequence match the comparator
      			// order, no matter what order the edges had before.
      			context.unhideEdge(edges[i]);
      		}
		//---------------------------------------------------------------------------------
    		for (int i = 0; i < edges.length; ++i)
			{
      			// This runs after every edge is back in the graph, so each edge is put in sorted
      			// position among edges that are all present.
      			context.reorderEdge(edges[i]);
      		}

			// The core algorithm sees only the normalized order, so two graphs whose elements
			// compare the same get the same input.
			doLayoutCore(context);
	}

    /**
     * Stores the current index of every node and every edge of the graph in the given maps.
     */
    public static void assignIndices(DirectedGraph aGraph, ObjectMap ipYNodeIndexDpi, ObjectMap ipYArcIndexDpi){
		// Each map gets the index an element has right now; if this is called after the graph is
		// reordered, the stored values differ.
		NodeIterator lYNodeIterator= aGraph.nodes();
		while (lYNodeIterator.ok()) {
			Vertex lY= lYNodeIterator.node();
			ipYNodeIndexDpi.set(
				lY,
				new java.lang.Integer(lY.index())
			);
			// The advance sits at the end of the loop body, so the first node is read before the
			// iterator moves.
			lYNodeIterator.next();}
		;
		ArcIterator lYArcIterator= aGraph.edges();
		while (lYArcIterator.ok()) {
			Edge lYArc= lYArcIterator.edge();
			ipYArcIndexDpi.set(
				lYArc,
				new java.lang.Integer(lYArc.index())
			);
			lYArcIterator.next();}
		;
	}
	
}
