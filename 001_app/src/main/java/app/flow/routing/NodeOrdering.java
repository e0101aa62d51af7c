package app.flow.routing;

import app.graph.ArcIterator;
import app.graph.Edge;
import app.graph.DirectedGraph;
import app.graph.Node;
import app.graph.DataProvider;
import app.graph.Vertex;
import a.f.j.MinimumDegreeOrdering;

import java.util.ArrayList;

/**
 * Node ordering that takes the flagged edges of every node into account.
 */
public class NodeOrdering extends MinimumDegreeOrdering {
	
	protected DataProvider edgeFlags;
	protected int[] counts;
	
	public static int counter = 0;

	@Override
	public void init(DirectedGraph f) {
		super.init(f);
		// One counter per node. This assumes node indices stay below f.nodeCount().
		counts = new int[ f.nodeCount()];
	}
	
	public void setEdgeFlags( DataProvider ef ) {
		edgeFlags = ef;
	}
	
	@Override
	protected void reset() {
		super.reset();
		int i = 0;
		while(i < graph.nodeCount()){
			counts[i++ ]=0;
		}
		Edge e;
		ArcIterator edges = graph.edges();
		
		//count the flagged edges at their target nodes
		while (edges.ok()){
			e = edges.edge();
			if (edgeFlags.getInt( e ) == 1) {
				// Counts the flagged edges arriving at each node, indexed by the target node's
				// index. Only the flag value 1 counts.
				counts[e.target().index() ]++;
			}
			edges.next();
		}
	}

	protected void findMinimals(ArrayList candidates, ArrayList minimals){
		int i = 0;
		Vertex v;
		// If no candidate qualifies, minimals is left empty.
		minimals.clear();
		int minimality = Integer.MAX_VALUE;
		while(i < candidates.size()){
			v = (Vertex) candidates.get( i );
			int pi = unplacedNeighbours[v.index()];
			int temp_pi = counts[v.index()];
			//nodes with flagged edges left are no candidates
			if ( temp_pi <= 0) {
				if ( pi < minimality ) {
					minimality = pi;
					minimals.clear();
				}
				if (pi == minimality) {
					minimals.add( v );
				}
			}
			i++;
		}
	}
		
/**
 * Selects and removes the next node from sinks
 * and appends it to the ordering.
 * Moreover the method updates the priorities
 * of all unvisited neighbours of the selected node.
 * @param sinks list of nodes to choose from
 * @param minimals the minimal elements to select from
 * @param sources list that receives the unvisited neighbours of the selected node
 * @param ordering ordering of nodes to build up
 */
	public void placeNext(
		ArrayList sinks,
		ArrayList minimals,
		ArrayList sources,
		Node ordering) {
		
		Vertex vi;
		Edge e;
		ArcIterator edges;
		int i;
		
		if (chooseAmongMinimals) {
			// chooseAmongMinimals decides whether choose(minimals) chooses the node or the first minimal is taken.
			vi = choose(minimals);
		} else {
			vi = (Vertex) minimals.get(0);
		}
		i = sinks.indexOf(vi);
		if (i >= 0) 
			sinks.remove(i);
		
		ordering.add(vi);
		sources.clear();
		placed[vi.index()] = true;
		edges = vi.edges();
		while (edges.ok() ) {
			e = edges.edge();
			Vertex node = e.opposite(vi);
			int node_cur = node.index();
			if ( !placed[node_cur] ) {
				// Once vi is placed, the flagged edges it shares with unvisited neighbours no
				// longer block those neighbours.
				if (edgeFlags.getInt( e ) == 1) {
					counts[node_cur]--; /*After node vi is set, it
					can be seen as "invisible", so the
					counts-number is decremented for all concerned nodes.*/
				}
				unplacedNeighbours[node_cur]--;
				sources.add(node);
			}
			edges.next();
		}
	}
}
