/*
 * Builds a second directed graph from the base residual graph: each face other than the outer face
 * gets a chain of new nodes, one per level it spans, and the outer face gets a left and a right
 * vector of nodes. Levels come from computeLevels, which sorts the base graph's nodes
 * topologically and places each node one above its highest predecessor. placeEdge runs the whole
 * build: it hides the listed edges while levels are computed, creates chains and outer vectors,
 * links them with zero weight edges, then adds weighted crossing edges for every base edge and
 * records the base edge behind each one. Labels, weights and crossing-to-base links live in maps
 * that dispose releases.
 */
package app.flow.routing;

import app.flow.core.Face;
import app.flow.core.ResidualGraph;
import app.graph.ArcIterator;
import app.graph.ArcList;
import app.graph.Edge;
import app.graph.NodeIterator;
import app.graph.DirectedGraph;
import app.graph.Node;
import app.graph.EdgeMap;
import app.graph.NodeMap;
import app.graph.ObjectMap;
import app.graph.Vertex;
import app.reflect.AbstractValueAccessor;

import java.util.ArrayList;
import java.util.List;

/**
 * This class generates a Flow-Graph that has the left and right boundary of the given 
 * Path-Graph as outer face.
 */
public class OuterFaceLayout extends ResidualGraph {
	
	/**
	 * Level of each node of the work graph, filled by computeLevels and read through getNodeLevel.
	 */
	private NodeMap nodeIndex;

	//nodes of the left and right outer face vectors
	private List leftOuter;
	private List rightOuter;

	/**
	 * Label of each node of the built graph: "LO" or "RO" plus a level for outer vector nodes, an
	 * Integer level for chain nodes.
	 */
	private final NodeMap names;
	
	/*Weight of every edge in the built graph.*/
	private EdgeMap weights;
	
	/*Node chain built for every path except the base path.*/
	private ObjectMap chains;
	
	/*Lowest level of every path.*/
	private ObjectMap levels;
	/**
	 * Face map read and written only through setPosition and getPosition.
	 */
	private ObjectMap positions;

	/**
	 * For each crossing edge of the built graph, the work graph edge it was created for.
	 */
	private EdgeMap mirrorEdges;
	
	/**
	 * The base graph's own graph; its edges are hidden and unhidden around computeLevels.
	 */
	private DirectedGraph workGraph;

	private ResidualGraph base;
	
	/**
	 * Decides per edge whether it lies on the left side, where getSide returns 1, or the right.
	 */
	private RoutingConfig sideSource;
	
	/**
	 * Optional flags on work graph edges that choose crossing edge weights in placeEdge; while
	 * null they are ignored.
	 */
	private EdgeMap leftFlags = null;
	private EdgeMap rightFlags = null;
	
	/**
	 * Highest node level found by the last computeLevels run.
	 */
	protected int shift = 0;
	
	public static int stepCount;
	/**
	 * Weight of crossing edges whose work graph edge, or its reverse, is set in the left flags.
	 */
	public static final double HIGH_WEIGHT = 100.0;
	
	/**
	 * The built graph starts empty and becomes the superclass graph, while workGraph is the base
	 * graph's own graph.
	 */
	public OuterFaceLayout(ResidualGraph base, RoutingConfig sideSource) {
		super(new DirectedGraph());
		this.base = base;
		workGraph = this.base.getGraph(); 
		this.sideSource = sideSource;
		
		nodeIndex = workGraph.createNodeMap();

		leftOuter = new ArrayList();
		rightOuter = new ArrayList();
		names = super.getGraph().createNodeMap();
		weights = super.getGraph().createEdgeMap();
		chains = this.base.createFaceMap();
		positions = this.base.createFaceMap();
		mirrorEdges = super.getGraph().createEdgeMap();
	}
	
	public void setSourceFlags( EdgeMap flags ) {
		this.leftFlags = flags;
	}

	public void setSinkFlags( EdgeMap flags ) {
		this.rightFlags = flags;
	}
	
	/**
	 * Builds the layout with e added to list for this run; e is taken out of list again at the
	 * end.
	 */
	public void placeEdge(Edge e, ArcList list) {
		ArcIterator aIt;
		ArcIterator adjArc;
		Edge e2;
		Vertex node1;
		Vertex node2;
		Vertex vertex;
		List currentList;
		List sourceList;
		List targetList;
		
	    DirectedGraph pg = super.getGraph(); /*Save the Path-Network in a local var.*/
		list.add(e);

		// Hiding the listed edges keeps them out of the topological sort, so they raise no node
		// level.
		aIt = list.edges();
		while (aIt.ok()) {
			workGraph.hideEdge( aIt.edge());
			aIt.next();
		}
		
		//compute the node levels, then give the listed edges back to the workGraph.
		shift = computeLevels(nodeIndex);
		// Unhidden again so that Step 4 creates crossing edges for them as well.
		adjArc = list.edges();
		
		while (adjArc.ok()) {
			workGraph.unhideEdge(adjArc.edge());
			adjArc.next();
		}
		
		// Created anew on every call.
		levels = base.createFaceMap();
		
		int globalMinLevel;
		int globalMaxLevel;
		
		//
		//Step 1: Determine the levels of all paths.
		//
		a.f.j.FaceCursor nr = base.faces();
		while ( nr.ok() ) {
			Face path = nr.face();
			// Min takes source levels and max takes target levels; a face without edges keeps
			// MAX_VALUE and 0, so no nodes are made for it.
			globalMinLevel = Integer.MAX_VALUE;
			globalMaxLevel = 0;

			ArcIterator pathEdges = path.edges();
			/*Run over all path-edges to find the max, min values of rank.*/
			while ( pathEdges.ok() ) {
				e2 = pathEdges.edge();
				
				node1 = e2.source();
				node2 = e2.target();
				if ( (getNodeLevel(node1) < globalMinLevel) ) globalMinLevel = getNodeLevel(node1);
				if ( (getNodeLevel(node2) > globalMaxLevel) ) globalMaxLevel = getNodeLevel(node2);
				pathEdges.next();
			}
			levels.setInt(path, globalMinLevel);

			// The outer face gets two vectors of max minus min nodes each, one per level from min
			// up to max minus one; e.g. levels 2 to 5 give nodes for levels 2, 3 and 4.
			if (path == base.outerFace()) {
				int i1 = 0;
				while (i1 < globalMaxLevel- globalMinLevel) {
					Vertex left = pg.createNode();
					leftOuter.add(left);
					names.set(left, "LO"+(globalMinLevel + i1));
					Vertex right = pg.createNode();
					rightOuter.add(right);
					names.set(right, "RO"+(globalMinLevel + i1));
					i1++;
				}
			}
			else{
				// Each other face gets one chain node per level, labelled with that level.
				currentList= new ArrayList( globalMaxLevel - globalMinLevel );
				int k = 0;
				while(k < globalMaxLevel-globalMinLevel){
					vertex = pg.createNode();
					names.set(vertex, new Integer( globalMinLevel+k));
					currentList.add(vertex);
					k++;
				}
				setChain( path, currentList );
			}
			nr.next();

		}
		
		//Step 2: Connect the nodes of every chain with zero weight edges.
		int iii;
		nr = base.faces();
		while(nr.ok()){
			Face path = nr.face();
			// Chains form a path in level order; a chain with fewer than two nodes gets no edges.
			if (!path.equals(base.outerFace())) {
				currentList = getChain(path);
				iii = 1;
				while (iii < currentList.size()) {
					Edge pEdge = pg.createEdge((Vertex)currentList.get(iii-1),(Vertex)currentList.get(iii));
					setWeight(pEdge, 0);
					iii++;
				}
			}
			nr.next();
		}

		//Step 3: Connect the nodes of both outer face vectors with zero weight edges.
		iii = 1;
		// Both outer vectors are linked bottom to top like the chains.
		while (iii < leftOuter.size()) {
			Edge pEdge = pg.createEdge((Vertex)leftOuter.get(iii-1),(Vertex)leftOuter.get(iii));
			setWeight(pEdge, 0);
			iii++;
		}
		iii = 1;
		while (iii < rightOuter.size()) {
			Edge pEdge = pg.createEdge((Vertex)rightOuter.get(iii-1),(Vertex)rightOuter.get(iii));
			setWeight(pEdge, 0);
			iii++;
		}

		//Step 4: For every edge of the workGraph add one weighted edge per level it spans.
		ArcIterator travArc = workGraph.edges();
		while(travArc.ok()){
			Edge travE = travArc.edge();
			// The edge's face decides the target side list and the reverse edge's face the source
			// side list.
			Edge outE = base.reverse(travArc.edge());
			Face undoneP1 = base.record(travE);
			Face undoneP2 = base.record(outE);
			targetList = getSideList(travE);
			sourceList = getSideList(outE);
			// Fallbacks if no side list is found: left outer for the target, right outer for the
			// source.
			if (targetList == null){
				targetList = leftOuter;
			}
			if (sourceList == null) {
				sourceList = rightOuter;
			}
			// The minimum levels of both faces turn a node level into an index of the matching
			// list.
			int targetFirstLevel = levels.getInt(undoneP1);
			int sourceFirstLevel = levels.getInt(undoneP2);
			// One crossing edge per level from the lower end level up to, not including, the
			// higher; e.g. end levels 5 and 2, target face minimum 1 and source face minimum 2
			// give three edges, from target entries 1, 2, 3 to source entries 0, 1, 2.
			int currIP = Math.min(nodeIndex.getInt(travE.source()),nodeIndex.getInt(travE.target()));
	        int lastIP = Math.max(nodeIndex.getInt(travE.source()),nodeIndex.getInt(travE.target()));
			while(currIP<lastIP){
				Edge pEdge = pg.createEdge((Vertex)targetList.get(currIP-targetFirstLevel),(Vertex)sourceList.get(currIP-sourceFirstLevel));
				// Right flags come first and give weight 1; otherwise left flags on the edge or
				// its reverse give HIGH_WEIGHT, and every other crossing costs 10.
				if (rightFlags != null && rightFlags.getBool(travE)) {
					setWeight(pEdge, 1);
				}
				else if (leftFlags != null) {
					if (leftFlags.getBool(travE) || leftFlags.getBool(outE))
						setWeight(pEdge, HIGH_WEIGHT);
					else
						setWeight(pEdge, 10);
				}
				else {
					setWeight(pEdge, 10);
				}
				// Links the crossing back to its work graph edge for getMirrorEdge.
				setMirrorEdge(pEdge, travE);
				currIP++;
			}
			travArc.next();
		}
		// Called once every work graph edge has passed through record and reverse above.
		base.restoreOrder();

		list.remove(e);
	}

	protected void setPosition(Face nr, Vertex node) {
		positions.set(nr, node);
	}

	protected Vertex getPosition(Face nr) {
		return (Vertex) positions.get(nr);		
	}

	protected Edge getMirrorEdge( Edge pEdge ) {
		return (Edge) mirrorEdges.get( pEdge );
	}

	protected void setMirrorEdge( Edge pEdge, Edge oEdge ) {
		mirrorEdges.set( pEdge, oEdge );
	}

	/**
	 * Overwrites the weight of every edge of the built graph, including those placeEdge set.
	 */
	public void fillWeights(double weight) {
		ArcIterator w = getGraph().edges() ;
		while(w.ok()){
			weights.setDouble(w.edge(), weight);
			w.next();
		}
	}
	
	protected EdgeMap getWeights() {
		return weights;
	}

	protected double getWeight(Edge ed) {
		return weights.getDouble( ed );
	}
	protected void setWeight(Edge ed, double num) {
		weights.setDouble(ed, num);
	}
	
	/*Simple Label-Modifier*/
	protected void setLabel(Vertex node, Object label) {
		names.set(node, label);
	}

	/*Simple Label-Access*/
	protected Object getLabel(Vertex node) {
		return names.get( node );
	}

	/*Just access to the level of a path.*/
	protected int getLevel(Face nr){
		return levels.getInt( nr );
	}
	
	/*Just access to the node-map nodeIndex.*/
	protected int getNodeLevel(Vertex n){
		return nodeIndex.getInt(n);
	}
	
	private List getChain(Face nr) {
		return (List) chains.get( nr );
	}

	private void setChain(Face nr, List list) {
		chains.set(nr, list);
	}
	
	/**
	 * Returns the chain of the face that record gives for e; when that face has no chain, as for
	 * the outer face, the side of e picks the left or right outer vector.
	 */
	protected List getSideList(Edge e) {
		List myList = getChain( base.record(e) );
		//without a chain the sideSource decides between left and right.
		if(myList == null){
			if( sideSource.getSide(e) == 1)
				myList = leftOuter;
			else
				myList = rightOuter;
		}
		return myList;
	}

	protected List getLeftOuter() {
		return leftOuter;
	}

	protected List getRightOuter() {
		return rightOuter;
	}
	
	/**
	 * Uses List.equals, which compares the elements, not the list objects.
	 */
	protected boolean isOuterFace( List nodeList ) {
		return( nodeList.equals( leftOuter ) 
				|| nodeList.equals( rightOuter ) );
	}
	
	/**
	 * Maps either outer vector to the other; any other list throws a RuntimeException.
	 */
	protected List getOppositeOuter( List nodeList ) {
		if (nodeList.equals( leftOuter) ) {
			return rightOuter;
		}
		if( nodeList.equals(rightOuter) ) {
			return leftOuter;
		}
		throw new RuntimeException( "given vector equals neither the "
				+ "left nor the right outer face vector!" );
	}

	/**
	 * Returns the highest level; nodes with no predecessors get level 0. E.g. for a chain a to b
	 * to c the levels are 0, 1 and 2, and 2 is returned.
	 */
	int computeLevels(NodeMap nodeLevel) {
		int maxLevel = 0;
		// Tells the topological sort which edges lie on the left side, those where getSide returns
		// 1.
		AbstractValueAccessor f = new AbstractValueAccessor() {
			public boolean getBool( Object e ){
				int level = sideSource.getSide((Edge)e);
				if (level == 1) {
					return (true);
				} else {
					return (false);
				}
			}
		};
		Node f_level =
			TopologicalSorter.sort(workGraph, f);
		
		NodeIterator edges, edges2;
		Vertex node;
		edges = f_level.nodes();
		while( edges.ok() ) {
			// Every sorted node starts at -1, so a node whose predecessors all read -1 lands on
			// level 0.
			nodeLevel.setInt( edges.node(), -1 );
			edges.next();
		}
		//a node lies one level above its highest predecessor
		edges2 = f_level.nodes();
		while( edges2.ok() ) {
			node = edges2.node();
			int source = -1;
			NodeIterator ei = node.predecessors();
			while( ei.ok() ) {
				source = Math.max( source, nodeLevel.getInt( ei.node() ) );
				ei.next();
			}
			nodeLevel.setInt( node, source + 1 );
			maxLevel = Math.max( maxLevel, source + 1);
			edges2.next();
		}
		return maxLevel;
	}
	
	@Override
	public void dispose() {
		DirectedGraph fn = super.getGraph();
		workGraph.disposeNodeMap(nodeIndex);
		fn.disposeNodeMap(names);
		fn.disposeEdgeMap(weights);
		base.disposeFaceMap(chains);
		base.disposeFaceMap(levels);
		base.disposeFaceMap(positions);
		fn.disposeEdgeMap( mirrorEdges );
		super.dispose();
	}
}
