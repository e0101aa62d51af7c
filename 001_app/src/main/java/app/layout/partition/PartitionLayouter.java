package app.layout.partition;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.NodeIterator;
import app.graph.DirectedGraph;
import app.graph.EdgeMap;
import app.graph.NodeMap;
import app.graph.Vertex;
import app.chart.label.LayoutContext;
import app.chart.label.Layouter;
import app.layout.LayoutKeys;
import app.layout.Orientation;
import app.layout.layered.LayeredKeys;
import app.layout.layered.NodeInfo;
import app.layout.layered.core.LayerContext;
import app.layout.layered.core.LayeredLayouter;
import app.layout.layered.core.OrderStrategy;
import app.flow.routing.RoutingConfig;
import app.layout.layered.partition.routing.RoutingLayerer;
import app.layout.layered.support.CompactSequencer;
import app.layout.layered.support.DefaultNodeOrder;
import app.layout.layered.support.DefaultStage;
import app.layout.layered.support.LayoutOptions;
import app.layout.layered.support.NodeOrder;
import app.layout.layering.CompactLayerer;
import app.layout.layering.LayerStrategy;
import app.flow.core.Face;
import app.layout.layering.Partitioner;
import app.reflect.ErrorLog;
import app.util.NodeIntMaps;
import app.reflect.PortDataUtil;

public class PartitionLayouter
	implements Layouter, LayoutCallback {

	// The spacing used for the layout
	private int spacing = 25;

	// compact layouts?
	private boolean compact;

	// Should the partition honor the bounds?
	private boolean honorBounds = true;

	// Maximum size of a partition
	private int maxPartitionSize = 50;

	// Start and end side and position for edge routes
	protected short startSide = 1, endSide = 0,
		startPosition = 1, endPosition = 0;

	// The priority used for edge priorization
	private short priority = 2;

	protected NodeOrder nodeOrder = new DefaultNodeOrder();

	private boolean fixedLabels = false;

	private boolean doPostProcess = true;

	private boolean reversible = false;

	private boolean allowCycles = false;

	private boolean partitionGrid = false;

	// Node info handed to the layouter
	private NodeInfo nodeInfo;

	private Orientation partitionOrientation;

	private DataProvider sourceMap;

	private DataProvider targetMap;

	/**
	 * Constructor for PartitionLayouter.
	 */
	public PartitionLayouter(Orientation po) {
		super();
		partitionOrientation = po;
	}

	/**
	 * Returns the nodeInfo. If not set manually this will return null!
	 * 
	 * @return NodeInfo
	 */
	public NodeInfo getNodeInfo() {
		return nodeInfo;
	}

	/**
	 * Sets the nodeInfo.
	 * 
	 * @param nodeInfo The nodeInfo to set
	 */
	public void setNodeInfo(NodeInfo nodeInfo) {
		this.nodeInfo = nodeInfo;
	}

	/**
	 * Returns the partitionGrid.
	 * 
	 * @return boolean
	 */
	public boolean isPartitionGrid() {
		return partitionGrid;
	}

	/**
	 * Sets the partitionGrid.
	 * 
	 * @param partitionGrid The partitionGrid to set
	 */
	public void setPartitionGrid(boolean partitionGrid) {
		this.partitionGrid = partitionGrid;
	}

	/**
	 * Returns the allowCycles.
	 * 
	 * @return boolean
	 */
	public boolean isAllowCycles() {
		return allowCycles;
	}

	/**
	 * Sets the allowCycles.
	 * 
	 * @param allowCycles The allowCycles to set
	 */
	public void setAllowCycles(boolean allowCycles) {
		this.allowCycles = allowCycles;
	}

	/**
	 * Returns the spacing.
	 * 
	 * @return int
	 */
	public int getSpacing() {
		return spacing;
	}

	/**
	 * Sets the spacing.
	 * 
	 * @param spacing The spacing to set
	 */
	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	/**
	 * Returns the compact.
	 * 
	 * @return boolean
	 */
	public boolean isCompact() {
		return compact;
	}

	/**
	 * Sets the compact.
	 * 
	 * @param compact The compact to set
	 */
	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	/**
	 * Sets the startSide.
	 * 
	 * @param startSide The startSide to set
	 */
	public void setStartSide(short startSide) {
		this.startSide = startSide;
	}

	/**
	 * Returns the startSide.
	 * 
	 * @return short
	 */
	public short getStartSide() {
		return startSide;
	}

	/**
	 * Returns the endSide.
	 * 
	 * @return short
	 */
	public short getEndSide() {
		return endSide;
	}

	/**
	 * Sets the endSide.
	 * 
	 * @param endSide The endSide to set
	 */
	public void setEndSide(short endSide) {
		this.endSide = endSide;
	}

	/**
	 * Returns the startPosition.
	 * 
	 * @return short
	 */
	public short getStartPosition() {
		return startPosition;
	}

	/**
	 * Sets the startPosition.
	 * 
	 * @param startPosition The startPosition to set
	 */
	public void setStartPosition(short startPosition) {
		this.startPosition = startPosition;
	}

	/**
	 * Returns the endPosition.
	 * 
	 * @return short
	 */
	public short getEndPosition() {
		return endPosition;
	}

	/**
	 * Sets the endPosition.
	 * 
	 * @param i The endPosition to set
	 */
	public void setEndPosition(short i) {
		endPosition = i;
	}

	/**
	 * Sets the priority.
	 * 
	 * @param priority The priority to set
	 */
	public void setPriority(short priority) {
		this.priority = priority;
	}

	/**
	 * Returns the priority.
	 * 
	 * @return short
	 */
	public short getPriority() {
		return priority;
	}

	/**
	 * Returns the honorBounds.
	 * 
	 * @return boolean
	 */
	public boolean isHonorBounds() {
		return honorBounds;
	}

	/**
	 * Sets the honorBounds.
	 * 
	 * @param honorBounds The honorBounds to set
	 */
	public void setHonorBounds(boolean honorBounds) {
		this.honorBounds = honorBounds;
	}

	/**
	 * Returns the maxPartitionSize.
	 * 
	 * @return int
	 */
	public int getMaxPartitionSize() {
		return maxPartitionSize;
	}

	/**
	 * Sets the maxPartitionSize.
	 * 
	 * @param maxPartitionSize The maxPartitionSize to set
	 */
	public void setMaxPartitionSize(int maxPartitionSize) {
		this.maxPartitionSize = maxPartitionSize;
	}

	/**
	 * Returns the nodeOrder.
	 * 
	 * @return NodeOrder
	 */
	public NodeOrder getNodeOrder() {
		return nodeOrder;
	}

	/**
	 * Sets the nodeOrder.
	 * 
	 * @param nodeOrder The nodeOrder to set
	 */
	public void setNodeOrder(NodeOrder nodeOrder) {
		this.nodeOrder = nodeOrder;
	}

	/**
	 * Sets the fixedLabels.
	 * 
	 * @param fixedLabels The fixedLabels to set
	 */
	public void setFixedLabels(boolean fixedLabels) {
		this.fixedLabels = fixedLabels;
	}

	/**
	 * Sets the doPostProcess.
	 * 
	 * @param doPostProcess The doPostProcess to set
	 */
	public void setDoPostProcess(boolean doPostProcess) {
		this.doPostProcess = doPostProcess;
	}

	/**
	 * Sets the reversible.
	 * 
	 * @param reversible The reversible to set
	 */
	public void setReversible(boolean reversible) {
		this.reversible = reversible;
	}

	/**
	 * @see Layouter#canLayout(LayoutContext)
	 */
	public boolean canLayout(LayoutContext graph) {
		return true;
	}

	/**	 
	 * @see Layouter#doLayout(LayoutContext)
	 */
	public void doLayout(LayoutContext graph) {

		// The caller's orientation is saved here and restored at the end of doLayout, so this
		// layouter's orientation applies only during the run.
		Orientation orient = (Orientation) graph.getDataProvider("PARTITION_ORIENTATION_DPKEY").get(graph);
		graph.addDataProvider("PARTITION_ORIENTATION_DPKEY", PortDataUtil.of(partitionOrientation));

		new NodeIntMaps();
		// every node starts with the same value
		NodeMap backupIndegrees = graph.createNodeMap();
		// Registered before partitioning so the helper and the layered layouter can read it; it is
		// removed again before disposal.
		graph.addDataProvider(LayoutOptions.NODE_DATA_KEY, backupIndegrees);

		NodeIterator ec = graph.nodes();
		while (ec.ok()) {
			Vertex n = ec.node();
			// Every node starts with the same value 5.
			backupIndegrees.setInt(n, 5);
			ec.next();
		}

		PartitionHelper layouter = new PartitionHelper();
		EdgeMap newHiddenNodes = (EdgeMap) graph.getDataProvider(LayeredKeys.NODE_INFO_KEY);
		// During partitioning, split edges inherit node info through SizeBubbler, which reads the
		// map stored under NODE_INFO_KEY.
		layouter.setListener(new SizeBubbler(graph, newHiddenNodes));
		layouter.setCompact(compact);
		this.sourceMap = graph.getDataProvider(PredicateState.SOURCE_KEY);
		this.targetMap = graph.getDataProvider(PredicateState.TARGET_KEY);

		NodeMap levelMap = graph.createNodeMap();
		// Fills levelMap, which is later used by routing, layering, ordering and postProcess; it
		// is disposed only after postProcess.
		layouter.partition(graph, levelMap, this.sourceMap, targetMap, backupIndegrees);

		// Create the layouter
		LayeredLayouter sunday = new LayeredLayouter();
		sunday.setSpacing(spacing);
		sunday.setNodeInfo(nodeInfo);

		EdgeMap partitionHubNodes = graph.createEdgeMap(), 
			backupNodes = null, newFlippedEdges = null, backupFlippedEdges = null;
		RoutingConfig edgeLayout = null;

		LayerStrategy op;

		OrderStrategy nodeOrder;

		// In compact mode there is no RoutingConfig: edgeLayout and the flipped-edge maps stay
		// null, so the cleanup below must branch on the same flag.
		if (compact) {
			backupNodes = graph.createEdgeMap();
			CompactLayerer opt = new CompactLayerer();
			opt.setEnabled(true);
			opt.setMarkedNodes(backupNodes);
			op = opt;

			CompactSequencer xopt = new CompactSequencer();
			xopt.setMarkedNodes(backupNodes);
			// Fixed limits for the compact sequencer: 100 primary, 20 secondary.
			xopt.setPrimaryLimit(100);
			xopt.setSecondaryLimit(20);
			nodeOrder = xopt;
		} else {
			edgeLayout = new RoutingConfig(graph);
			newFlippedEdges = graph.createEdgeMap();
			backupFlippedEdges = graph.createEdgeMap();
			// This must run before the routing layerer and sequencer are configured, since both
			// read edgeLayout, newFlippedEdges and backupFlippedEdges.
			layouter.prepareRouting(
				graph,
				edgeLayout,
				newFlippedEdges,
				levelMap,
				backupFlippedEdges);

			RoutingLayerer routeop = new RoutingLayerer();
			routeop.setRoutingConfig(edgeLayout);
			routeop.setFlippedEdges(newFlippedEdges);
			routeop.setEnabled(true);
			routeop.setLevelMap(levelMap);
			// The same hub map is shared by layering and ordering; it is created in both modes but
			// only filled in this branch.
			routeop.setHubNodes(partitionHubNodes);
			routeop.setBackupEdges(backupFlippedEdges);
			routeop.setHonorBounds(honorBounds);
			routeop.setPartitioning(layouter.getPartitioning());
			routeop.setMaxPartitionSize(maxPartitionSize);
			op = routeop;

			PartitionSequencer order = new PartitionSequencer();
			order.setReversible(reversible);
			order.setRoutingConfig(edgeLayout);
			order.setFlippedEdges(newFlippedEdges);
			order.setHubNodes(partitionHubNodes);
			order.setLevelMap(levelMap);
			order.setBackupEdges(backupFlippedEdges);
			order.setPartitioning(layouter.getPartitioning());
			// The sequencer gets the user-set NodeOrder field; the local nodeOrder is the
			// OrderStrategy.
			order.setNodeOrder(this.nodeOrder);
			nodeOrder = order;
		}

		// General Layout options

		LayerStrategy slo = op;

		LayoutOptions op1 = new LayoutOptions();
		op1.setFixedLabels(fixedLabels);
		op1.setSpacing(getSpacing());
		// The layered options take the end side and end position; the start values are not passed
		// here.
		op1.setSide(endSide);
		op1.setPosition(endPosition);
		op1.setPriority((int) priority);
		op1.setActive(true);

		sunday.setLayerStrategy(slo);
		sunday.setOrderStrategy(nodeOrder);
		sunday.setOptions(op1);
		sunday.setStage(new DefaultStage());
		sunday.setExtraData(graph.getDataProvider(LayoutKeys.EXTRA_KEY) != null);

		sunday.setAllowCycles(allowCycles);

		// prepare is called after all strategies and options are set and before doLayout.
		sunday.prepare();

		sunday.doLayout(graph);

		if (doPostProcess) {
			layouter.postProcess(graph, levelMap);
		}

		// The maps are disposed to match the mode that created them; the helper restores the graph
		// only after the layout and postProcess have used it.
		if (compact) {
			graph.disposeEdgeMap(backupNodes);
		} else {
			edgeLayout.cleanup();
			graph.disposeEdgeMap(newFlippedEdges);
			graph.disposeEdgeMap(backupFlippedEdges);
		}
		graph.disposeEdgeMap(partitionHubNodes);

		graph.disposeNodeMap(levelMap);

		layouter.restore(graph);

		graph.removeDataProvider(LayoutOptions.NODE_DATA_KEY);

		graph.disposeNodeMap(backupIndegrees);
		// The orientation read at entry is put back, even if it was null.
		graph.addDataProvider("PARTITION_ORIENTATION_DPKEY", PortDataUtil.of(orient));
	}

	protected void logNodeEdgeCounts(DirectedGraph g) {
		ErrorLog.log("Node Map Count: " + g.getNodeMaps().length);
		ErrorLog.log("Edge Map Count: " + g.getEdgeMaps().length);
	}

	/**
	 * Passes the node info of a split edge on to the edges it was split into.
	 */
	private class SizeBubbler
		implements Partitioner {

		private final LayoutContext layoutGraph;
		private final EdgeMap nodeSizes;

		private SizeBubbler(
			LayoutContext layoutGraph,
			EdgeMap nodeSizes) {
			this.layoutGraph = layoutGraph;
			this.nodeSizes = nodeSizes;
		}

		/* 
		 * @see Partitioner#preSplit(Edge, Face[], Face[])
		 */
		public void preSplit(
			Edge srcEdge,
			Face[] firstHalf,
			Face[] secondHalf) {
		}

		/* 
		 * @see Partitioner#edgeSplit(Edge, Edge[])
		 */
		public void edgeSplit(Edge parent, Edge[] children) {
			int idx1;
			// The node-size lookup is keyed by the parent edge. Nothing is done when the parent
			// has no NodeInfo.
			NodeInfo nsize = (NodeInfo) nodeSizes.get(parent);

			if (nsize != null) {
				idx1 = 0;
				for (; idx1 < children.length; idx1++) {
					Edge cEdge = children[idx1];

					// Any data for the fragment?
					NodeInfo csize = (NodeInfo) nodeSizes.get(cEdge);

					// A fresh child receives a copy, so children never share the parent's
					// NodeInfo.
					if (csize == null) {
						// If no data available: copy to fragment
						nodeSizes.set(cEdge, nsize.copy());
					} else {

						// A child that already has data keeps the larger size. Only the ends of
						// the chain take the parent's before or after margin; a single child takes
						// both.
						csize.setSize(Math.max(csize.getSize(), nsize.getSize()));

						// The first fragment takes the larger value before it
						if (idx1 == 0) {
							csize.setBefore(Math.max(csize.getBefore(), nsize.getBefore()));
						}
						// The last fragment takes the larger value after it
						if (idx1 == children.length - 1) {
							csize.setAfter(Math.max(csize.getAfter(), nsize.getAfter()));
						}
					}
				}
			}
		}

		/* 
		 * @see Partitioner#edgesMerged(Edge[], Edge)
		 */
		public void edgesMerged(Edge[] children, Edge parent) {
		}

		/* 
		 * @see Partitioner#postSplit(Edge, Face[], Face[])
		 */
		public void postSplit(
			Edge srcEdge,
			Face[] firstHalf,
			Face[] secondHalf) {
		}

	}

	public void finish() {
	}

	public int getCallTime() {
		return 0;
	}

	public void init(LayerContext ctx) {
	}
}
