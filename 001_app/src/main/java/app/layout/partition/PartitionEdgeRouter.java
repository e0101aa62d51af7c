package app.layout.partition;

import app.graph.ArcIterator;
import app.graph.ArcList;
import app.graph.Edge;
import app.graph.NodeIterator;
import app.graph.DirectedGraph;
import app.graph.CellList;
import app.graph.NodeMap;
import app.graph.Vertex;
import app.layout.layered.core.LayerContext;
import app.layout.layered.core.PartitionCell;
import app.flow.routing.RoutingConfig;
import app.layout.layered.support.RoutePath;

/**
 * Collects the edge routes around every node at the end of the partition layout. The provided RoutingConfig
 * supplies the edges the routes start at.
 */
public class PartitionEdgeRouter {

	/**
	 * Side codes returned by classifySide; BOTH is FORWARD | BACKWARD, which is 3.
	 */
	protected static final int UNKNOWN = -1;
	protected static final int NEUTRAL = 0;
	protected static final int FORWARD = 1;
	protected static final int BACKWARD = 2;
	protected static final int BOTH = FORWARD | BACKWARD;

	protected DirectedGraph graph;
	protected LayerContext context;
	protected RoutingConfig edgeLayout;

	public void setContext(LayerContext context) {
		this.context = context;
		graph = context.getGraph();
	}

	public void setEdgeLayout(RoutingConfig edgeLayout) {
		this.edgeLayout = edgeLayout;
	}

	/**
	 * Fills nodeVisited with one CellList of RoutePaths per node, empty when no start edge is
	 * found; every node gets an entry.
	 */
	public void routeEdges(NodeMap nodeVisited) {

		Edge[] edges;
		edges = graph.getEdgeArray();
		for (int i = 0; i < edges.length; i++) {
			Edge e = edges[i];
			if (context.isSkipped(e)) {
				continue;
			}
			if (context.getGroupId(e) != null) {
				context.addEdge(e);
			}
		}

		NodeIterator ec = graph.nodes();
		while (ec.ok()) {
			Vertex n = ec.node();
			Edge forward = edgeLayout.getForwardEdge(n);
			Edge backward = edgeLayout.getBackwardEdge(n);
			// Start edge priority: forward edge, then backward edge, then the first grouped
			// adjacent edge.
			Edge start = null;
			if (forward != null) {
				start = forward;
			} else if (backward != null) {
				start = backward;
			} else if (context.isGrouped(n)) {
				// fall back to the first adjacent edge that belongs to a group
				ArcIterator adjacencies = n.edges();

				while (adjacencies.ok()) {
					Edge adj = adjacencies.edge();
					if (context.getGroupId(adj) != null) {
						if (start == null) {
							start = adj;
						}
					}

					adjacencies.next();
				}
			}

			CellList paths = new CellList();
			if (start != null) {

				ArcIterator fc = n.edges();

				// Rotates the cyclic cursor onto start; throws IllegalArgumentException if start
				// is not adjacent to n.
				advanceTo(fc, start);

				ArcList forwardPorts = collectPath(fc);

				ArcIterator c = forwardPorts.edges();

				// collectPath always begins and ends with start, so the list has at least two
				// entries and this edge exists.
				Edge a = c.edge();

				c.next();

				// collectPath moved fc, so it is rotated back to start before the walk.
				advanceTo(fc, start);

				while (c.ok()) {
					Edge b = c.edge();
					RoutePath path = new RoutePath();
					path.add(fc.edge());

					// walk around the node until the next group change is reached
					while (true) {
						// Each path holds every adjacent edge from the current one up to and
						// including b, in cyclic order.
						fc.cyclicNext();
						path.add(fc.edge());
						if (fc.edge() == b) {
							break;
						}
					}

					int side = classifySide(a, b, start);
					path.addInt(side);

					// Weights: 5000 for ungrouped nodes, 500 for side 0, otherwise 0.
					if (!context.isGrouped(n))
						path.add(new Integer(5000));
					else if (side == 0)
						path.add(new Integer(500));
					else
						path.add(new Integer(0));
					paths.add(path);
					c.next();
					a = b;
				}

			}
			nodeVisited.set(n, paths);
			ec.next();
		}
	}

	/**
	 * Walks once around the node from the cursor's edge and records the boundaries between group
	 * ids: the last edge of one run and the first of the next. Edges without a group are skipped.
	 * The first edge must have a group id, since b2 starts there and getGroupId(b2) is
	 * dereferenced.
	 */
	private ArcList collectPath(ArcIterator c) {
		ArcList path = new ArcList();

		Edge first = c.edge();

		path.add(first);

		c.cyclicNext();
		Edge b1 = first, b2 = first;

		while (c.edge() != first) {
			Edge a = c.edge();
			String group = context.getGroupId(a);

			// edges without a group are skipped
			if (group != null) {
				if (!context.getGroupId(b2).equals(group)) {
					if (b1 != b2) {
						path.add(b1);
					}
					path.add(a);

					b2 = a;
				}
				b1 = a;
			}

			c.cyclicNext();
		}

		// Closes the final run when it holds more than one edge.
		if (b1 != b2) {
			path.add(b1);
		}

		path.add(first);

		return path;
	}

	/**
	 * Throws after one full cycle without meeting f; on success the cursor rests on f.
	 */
	private void advanceTo(ArcIterator ec, Edge f) {
		Edge desired = ec.edge();

		do {
			if (ec.edge() == f) {
				return;
			}

			ec.cyclicNext();

		} while (ec.edge() != desired);

		throw new IllegalArgumentException("edge is not in EdgeCursor");

	}

	/**
	 * Counts the parent steps from b's cell up to a's cell, starting at UNKNOWN. Equal cells give
	 * -1, one step gives 0, two give 1. If a's cell is not an ancestor, getParent eventually
	 * returns something that fails. Equal cells with b being the start edge give BOTH.
	 */
	private int classifySide(Edge a, Edge b, Edge c) {
		PartitionCell pa = context.getCell(a);
		PartitionCell pb = context.getCell(b);
		int side = UNKNOWN;

		// climb up from b's cell until a's cell is reached
		while (pa != pb) {
			pb = pb.getParent();

			side++;
		}

		if (side == UNKNOWN && b == c)
			return BOTH;
		return side;
	}

}
