/*
 * A directed connection from one Graph to another that is itself a Vertex. Its index is the source
 * graph's index, its level tests read the target, and flagging marks it special and detaches its
 * Cell.
 */
package app.graph.link;

class Edge extends Vertex {
	private Graph from;
	private Graph to;
	private Cell cell;
	private boolean flagged = false;
	
	Edge(Graph _from, Graph _to) {
		from = _from;
		to = _to;
	}
	
	public String toString() {
		return (edges != null)? getIndex()+"^"+to.getIndex()+": "+edges.toString(): getIndex()+"^"+to.getIndex(); 
	}
	
	String describe() {
		return getIndex()+"^"+to.getIndex();
	}
	
	Graph getGraph() {
		return from;
	}
	
	Graph getTo() {
		return to;
	}
	
	void detach() {
		edges.clear();
		if (to != null) {
			to.getCell().remove();
		}
	}
	
	void flag() {
		flagged = true;
		// The cell is nulled after removal, so a repeated flag call skips the remove, and unflag
		// does not restore it.
		if (cell != null)
			cell.remove();
		cell = null;
	}
	
	void unflag() {
		flagged = false;
	}
	
	void setCell(Cell elem) {
		cell = elem;
	}
	
	int getIndex() {
		return from.getIndex();
	}
	
	boolean isBelow(int ul) {
		return to.getLevel() < ul;
	}
	
	boolean isAt(int j) {
		return to.getLevel() == j;
	}
	
	boolean isSpecial() {
		return flagged;
	}
}
