package app.flow.routing;

import a.c.bb;
import a.c.q;
import a.f.j.eb;

import java.util.ArrayList;

/**
 * Node ordering that takes the flagged edges of every node into account.
 */
public class NodeOrdering extends eb {
	
	protected a.c.k edgeFlags;
	protected int[] counts;
	
	public static int counter = 0;

	@Override
	public void a(q f) {
		super.a(f);
		// One counter per node. This assumes node indices stay below f.k().
		counts = new int[ f.k()];
	}
	
	public void setEdgeFlags( a.c.k ef ) {
		edgeFlags = ef;
	}
	
	@Override
	protected void a() {
		super.a();
		int i = 0;
		while(i < a_3.j()){
			counts[i++ ]=0;
		}
		a.c.d e;
		a.c.m edges = a_3.w();
		
		//count the flagged edges at their target nodes
		while (edges.e()){
			e = edges.a();
			if (edgeFlags.getInt( e ) == 1) {
				// Counts the flagged edges arriving at each node, indexed by the target node's
				// index. Only the flag value 1 counts.
				counts[e.f().f() ]++;
			}
			edges.f();
		}
	}

	protected void a(ArrayList candidates, ArrayList minimals){
		int i = 0;
		a.c.e v;
		// If no candidate qualifies, minimals is left empty.
		minimals.clear();
		int minimality = Integer.MAX_VALUE;
		while(i < candidates.size()){
			v = (a.c.e) candidates.get( i );
			int pi = c[v.f()];
			int temp_pi = counts[v.f()];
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
	public void a(
		ArrayList sinks,
		ArrayList minimals,
		ArrayList sources,
		bb ordering) {
		
		a.c.e vi;
		a.c.d e;
		a.c.m edges;
		int i;
		
		if (b) {
			// b decides whether a(minimals) chooses the node or the first minimal is taken.
			vi = a(minimals);
		} else {
			vi = (a.c.e) minimals.get(0);
		}
		i = sinks.indexOf(vi);
		if (i >= 0) 
			sinks.remove(i);
		
		ordering.add(vi);
		sources.clear();
		d[vi.f()] = true;
		edges = vi.l();
		while (edges.e() ) {
			e = edges.a();
			a.c.e node = e.a(vi);
			int node_cur = node.f();
			if ( !d[node_cur] ) {
				// Once vi is placed, the flagged edges it shares with unvisited neighbours no
				// longer block those neighbours.
				if (edgeFlags.getInt( e ) == 1) {
					counts[node_cur]--; /*After node vi is set, it
					can be seen as "invisible", so the
					counts-number is decremented for all concerned nodes.*/
				}
				c[node_cur]--;
				sources.add(node);
			}
			edges.f();
		}
	}
}
