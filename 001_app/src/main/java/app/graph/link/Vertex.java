/*
 * An abstract graph element that owns an EdgeRing of Arcs, whose two ends are called side 0 (the
 * first arc) and side 1 (the last arc). Most removal helpers look only at these ends and throw
 * when the arc they need is not there. Subclasses supply the index, the description and the owning
 * Graph.
 */
package app.graph.link;

abstract class Vertex {
	EdgeRing edges = new EdgeRing();
	
	abstract String describe();
	
	abstract Graph getGraph();
	
	boolean isSpecial() {
		return false;
	}
	
    String edgeListText() {
    	return edges.toString();
    }
	
	EdgeRing getEdges() {
		return edges;
	}
	
	Arc attachEdge(Arc arc) {
		return edges.addArc(arc);
	}
	
	Arc firstEdge() {
		return edges.firstArc();
	}
	
	Arc lastEdge() {
		return edges.lastArc();
	}

	Arc edgeAt(int side) {
		return side == 0? edges.firstArc() : edges.lastArc();
	}
	
	abstract int getIndex();
	
	/**
	 * Returns 0 or 1 for an arc at the first or last end, returns defIndex when there are no arcs,
	 * and throws for an interior arc.
	 */
	int indexOfEdge(Arc arc, int defIndex) {
		int nodeIndex = defIndex;
		if (edges.hasArcs()) {
			if (edges.firstArc() == arc)
				nodeIndex = 0;
			else if (edges.lastArc() == arc)
				nodeIndex = 1;
			else
				throw new RuntimeException("Edge "+arc.toString()+" not adjacent to the node"+toString()+"!");
		}
		return nodeIndex;
	}
	
	
	// unlinks the first shortcut found at either end and returns its arc
	Arc shortcutEdge() {
		// The first end is checked before the last, and null is returned when neither end holds a
		// shortcut.
		Arc shortcutArc = null;
		if (edges.firstArc().isShortcut())
			shortcutArc = edges.firstLink().unlink().getArc();
		else if (edges.lastArc().isShortcut())
			shortcutArc = edges.lastLink().unlink().getArc();
		return shortcutArc;
	}
	
	
	boolean hasEdges() {
		return edges.hasArcs();
	}
	
	Link cellOf(Arc arc) {
		return edges.linkOf(arc);
	}
	
	Link cellAfter(Arc arc) {
		return edges.linkAfter(arc);
	}
	
	void removeShortcut(int side) {
		Vertex rest = null;
		Arc shortcut = null;
		if (side == 0 && edges.firstArc().isMarked()) {
			rest = edges.firstArc().getOpposite(this);
			shortcut = edges.firstLink().unlink().getArc();
		} else if (side == 1 && edges.lastArc().isMarked()) {
			Arc lastArc = edges.lastArc();
			rest = lastArc.getOpposite(this); 
			shortcut = edges.lastLink().unlink().getArc();
		} else
			throw new RuntimeException("Couldn't find any Shortcut-Edge!");
		// If the opposite vertex holds the same arc at one of its ends, that link is removed too;
		// otherwise that vertex is left alone.
		if (rest.firstEdge() == shortcut)
			rest.getEdges().firstLink().unlink();
		else if (rest.lastEdge() == shortcut)
			rest.getEdges().lastLink().unlink();
	}
	
	
	void removeEdge(Arc arc, Arc shortcutEdge, int nodeIndex) {
		if (edges.firstArc() == shortcutEdge) {
			// In this branch the link after arc is normally removed; arc's own link is removed
			// only when no arcs are reported and nodeIndex is not 0.
			if (!hasEdges() && nodeIndex != 0)
				cellOf(arc).unlink();
			else
				cellAfter(arc).unlink();
			return;
		}
		if (edges.lastArc() == shortcutEdge) {
			cellOf(arc).unlink();
			return;
		}
		throw new RuntimeException("Edge was not found!");
	}
	
	
	void removeEndEdge(Arc arc) {
		if (edges.firstArc() == arc) {
			edges.firstLink().unlink();
		} else if (edges.lastArc() == arc) {
			edges.lastLink().unlink();
		} else {
			edges.removeArc(arc);
		}
	}
	
}
