package app.flow.routing;

import a.c.ab;
import a.c.bb;
import a.c.q;
import a.c.w;
import a.c.x;
import a.f.j.cb;
import app.reflect.t;

import java.util.ArrayList;
import java.util.List;

/**
 * This class generates a Flow-Graph that has the left and right boundary of the given 
 * Path-Graph as outer face.
 */
public class OuterFaceLayout extends cb {
	
	private x nodeIndex;

	//nodes of the left and right outer face vectors
	private List leftOuter;
	private List rightOuter;

	private final x names;
	
	/*Weight of every edge in the built graph.*/
	private a.c.n weights;
	
	/*Node chain built for every path except the base path.*/
	private a.f.j.p chains;
	
	/*Lowest level of every path.*/
	private a.f.j.p levels;
	private a.f.j.p positions;

	private a.c.n mirrorEdges;
	
	private q workGraph;

	private cb base;
	
	private PredicateState sideSource;
	
	private a.c.n leftFlags = null;
	private a.c.n rightFlags = null;
	
	protected int shift = 0;
	
	public static int stepCount;
	public static final double HIGH_WEIGHT = 100.0;
	
	public OuterFaceLayout(cb base, PredicateState sideSource) {
		super(new q());
		this.base = base;
		workGraph = this.base.a(); 
		this.sideSource = sideSource;
		
		nodeIndex = workGraph.B();

		leftOuter = new ArrayList();
		rightOuter = new ArrayList();
		names = super.a().B();
		weights = super.a().C();
		chains = this.base.g();
		positions = this.base.g();
		mirrorEdges = super.a().C();
	}
	
	public void setSourceFlags( a.c.n flags ) {
		this.leftFlags = flags;
	}

	public void setSinkFlags( a.c.n flags ) {
		this.rightFlags = flags;
	}
	
	public void placeEdge(a.c.d e, ab list) {
		a.c.m aIt;
		a.c.m adjArc;
		a.c.d e2;
		a.c.e node1;
		a.c.e node2;
		a.c.e vertex;
		List currentList;
		List sourceList;
		List targetList;
		
	    q pg = super.a(); /*Save the Path-Network in a local var.*/
		list.add(e);

		aIt = list.l();
		while (aIt.e()) {
			workGraph.g( aIt.a());
			aIt.f();
		}
		
		//compute the node levels, then give the listed edges back to the workGraph.
		shift = computeLevels(nodeIndex);
		adjArc = list.l();
		
		while (adjArc.e()) {
			workGraph.f(adjArc.a());
			adjArc.f();
		}
		
		levels = base.g();
		
		int globalMinLevel;
		int globalMaxLevel;
		
		//
		//Step 1: Determine the levels of all paths.
		//
		a.f.j.o nr = base.b();
		while ( nr.e() ) {
			a.f.j.n path = nr.a();
			// Starting at MAX_VALUE lets any real level replace it. The lowest level is taken from
			// edge sources and the highest from edge targets.
			globalMinLevel = Integer.MAX_VALUE;
			globalMaxLevel = 0;

			a.c.m pathEdges = path.a();
			/*Run over all path-edges to find the max, min values of rank.*/
			while ( pathEdges.e() ) {
				e2 = pathEdges.a();
				
				node1 = e2.e();
				node2 = e2.f();
				if ( (getNodeLevel(node1) < globalMinLevel) ) globalMinLevel = getNodeLevel(node1);
				if ( (getNodeLevel(node2) > globalMaxLevel) ) globalMaxLevel = getNodeLevel(node2);
				pathEdges.f();
			}
			levels.a(path, globalMinLevel);

			if (path == base.c()) {
				int i1 = 0;
				// The base path has no chain of its own. Instead it gets one left and one right
				// outer node per level, named "LO"/"RO" plus the level.
				while (i1 < globalMaxLevel- globalMinLevel) {
					a.c.e left = pg.i();
					leftOuter.add(left);
					names.a(left, "LO"+(globalMinLevel + i1));
					a.c.e right = pg.i();
					rightOuter.add(right);
					names.a(right, "RO"+(globalMinLevel + i1));
					i1++;
				}
			}
			else{
				// One node for each level step. A path whose lowest and highest levels are equal
				// gets an empty chain and adds no edges.
				currentList= new ArrayList( globalMaxLevel - globalMinLevel );
				int k = 0;
				while(k < globalMaxLevel-globalMinLevel){
					vertex = pg.i();
					names.a(vertex, new Integer( globalMinLevel+k));
					currentList.add(vertex);
					k++;
				}
				setChain( path, currentList );
			}
			nr.f();

		}
		
		//Step 2: Connect the nodes of every chain with zero weight edges.
		int iii;
		nr = base.b();
		while(nr.e()){
			a.f.j.n path = nr.a();
			if (!path.equals(base.c())) {
				currentList = getChain(path);
				iii = 1;
				while (iii < currentList.size()) {
					// Consecutive chain nodes are joined with weight 0, so moving along a chain
					// costs nothing.
					a.c.d pEdge = pg.a((a.c.e)currentList.get(iii-1),(a.c.e)currentList.get(iii));
					setWeight(pEdge, 0);
					iii++;
				}
			}
			nr.f();
		}

		//Step 3: Connect the nodes of both outer face vectors with zero weight edges.
		iii = 1;
		while (iii < leftOuter.size()) {
			a.c.d pEdge = pg.a((a.c.e)leftOuter.get(iii-1),(a.c.e)leftOuter.get(iii));
			setWeight(pEdge, 0);
			iii++;
		}
		iii = 1;
		while (iii < rightOuter.size()) {
			a.c.d pEdge = pg.a((a.c.e)rightOuter.get(iii-1),(a.c.e)rightOuter.get(iii));
			setWeight(pEdge, 0);
			iii++;
		}

		//Step 4: For every edge of the workGraph add one weighted edge per level it spans.
		a.c.m travArc = workGraph.w();
		while(travArc.e()){
			a.c.d travE = travArc.a();
			a.c.d outE = base.b(travArc.a());
			a.f.j.n undoneP1 = base.c(travE);
			a.f.j.n undoneP2 = base.c(outE);
			targetList = getSideList(travE);
			sourceList = getSideList(outE);
			// A null list means the path has no chain. The target falls back to leftOuter and the
			// source to rightOuter, so each bridge edge spans the face between them.
			if (targetList == null){
				targetList = leftOuter;
			}
			if (sourceList == null) {
				sourceList = rightOuter;
			}
			int targetFirstLevel = levels.getInt(undoneP1);
			int sourceFirstLevel = levels.getInt(undoneP2);
			// Levels come from computeLevels, so the lower end of the edge is where the walk
			// starts, whichever way the edge points.
			int currIP = Math.min(nodeIndex.getInt(travE.e()),nodeIndex.getInt(travE.f()));
	        int lastIP = Math.max(nodeIndex.getInt(travE.e()),nodeIndex.getInt(travE.f()));
			while(currIP<lastIP){
				// Chain index is the level minus the lowest level of the path. Example: a path
				// whose lowest level is 3 keeps the node for level 5 at index 2. An edge spanning
				// levels 3 to 6 adds three edges, one each for levels 3, 4 and 5.
				a.c.d pEdge = pg.a((a.c.e)targetList.get(currIP-targetFirstLevel),(a.c.e)sourceList.get(currIP-sourceFirstLevel));
				// Sink flags take priority over source flags, and their edges weigh 1. Edges where
				// either side carries a source flag weigh HIGH_WEIGHT, and all others weigh 10.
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
				// Remembers which workGraph edge produced this flow edge, so results can be mapped
				// back to it.
				setMirrorEdge(pEdge, travE);
				currIP++;
			}
			travArc.f();
		}
		base.e();

		// e was only added for this run, so it is taken out of the caller's list again.
		list.remove(e);
	}

	protected void setPosition(a.f.j.n nr, a.c.e node) {
		positions.a(nr, node);
	}

	protected a.c.e getPosition(a.f.j.n nr) {
		return (a.c.e) positions.get(nr);		
	}

	protected a.c.d getMirrorEdge( a.c.d pEdge ) {
		return (a.c.d) mirrorEdges.get( pEdge );
	}

	protected void setMirrorEdge( a.c.d pEdge, a.c.d oEdge ) {
		mirrorEdges.a( pEdge, oEdge );
	}

	public void fillWeights(double weight) {
		a.c.m w = a().w() ;
		while(w.e()){
			weights.a(w.a(), weight);
			w.f();
		}
	}
	
	protected a.c.n getWeights() {
		return weights;
	}

	protected double getWeight(a.c.d ed) {
		return weights.getDouble( ed );
	}
	protected void setWeight(a.c.d ed, double num) {
		weights.a(ed, num);
	}
	
	/*Simple Label-Modifier*/
	protected void setLabel(a.c.e node, Object label) {
		names.a(node, label);
	}

	/*Simple Label-Access*/
	protected Object getLabel(a.c.e node) {
		return names.get( node );
	}

	/*Just access to the level of a path.*/
	protected int getLevel(a.f.j.n nr){
		return levels.getInt( nr );
	}
	
	/*Just access to the node-map nodeIndex.*/
	protected int getNodeLevel(a.c.e n){
		return nodeIndex.getInt(n);
	}
	
	private List getChain(a.f.j.n nr) {
		return (List) chains.get( nr );
	}

	private void setChain(a.f.j.n nr, List list) {
		chains.a(nr, list);
	}
	
	protected List getSideList(a.c.d e) {
		List myList = getChain( base.c(e) );
		//without a chain the sideSource decides between left and right.
		if(myList == null){
			// Side 1 selects the left outer face, and any other value selects the right.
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
	
	protected boolean isOuterFace( List nodeList ) {
		return( nodeList.equals( leftOuter ) 
				|| nodeList.equals( rightOuter ) );
	}
	
	protected List getOppositeOuter( List nodeList ) {
		if (nodeList.equals( leftOuter) ) {
			return rightOuter;
		}
		if( nodeList.equals(rightOuter) ) {
			return leftOuter;
		}
		// Lists are compared with equals, so a different list holding the same nodes also matches.
		throw new RuntimeException( "given vector equals neither the "
				+ "left nor the right outer face vector!" );
	}

	int computeLevels(x nodeLevel) {
		int maxLevel = 0;
		t f = new t() {
			public boolean getBool( Object e ){
				int level = sideSource.getSide((a.c.d)e);
				if (level == 1) {
					return (true);
				} else {
					return (false);
				}
			}
		};
		bb f_level =
			TopologicalSorter.sort(workGraph, f);
		
		w edges, edges2;
		a.c.e node;
		edges = f_level.l();
		while( edges.e() ) {
			// Every node starts at -1, so a node with no predecessor gets level 0.
			nodeLevel.a( edges.d(), -1 );
			edges.f();
		}
		//a node lies one level above its highest predecessor
		edges2 = f_level.l();
		while( edges2.e() ) {
			node = edges2.d();
			int source = -1;
			w ei = node.p();
			while( ei.e() ) {
				source = Math.max( source, nodeLevel.getInt( ei.d() ) );
				ei.f();
			}
			// Nodes are visited in topological order, so every predecessor already has its final
			// level here.
			nodeLevel.a( node, source + 1 );
			maxLevel = Math.max( maxLevel, source + 1);
			edges2.f();
		}
		return maxLevel;
	}
	
	@Override
	public void i() {
		q fn = super.a();
		// Releases the maps created in the constructor before the superclass cleanup runs.
		workGraph.a(nodeIndex);
		fn.a(weights);
		base.a(chains);
		base.a(levels);
		fn.a( mirrorEdges );
		super.i();
	}
}
