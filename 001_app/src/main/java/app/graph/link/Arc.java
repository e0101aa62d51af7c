package app.graph.link;

/**
 * An edge of the embedding between two vertices; a shortcut is the marked kind of arc.
 */
class Arc {
	private Vertex first;
	private Vertex second;
	private boolean shortcut;
	
	Arc(Vertex _first, Vertex _second, boolean _shortcut) {
		first = _first;
		second = _second;
		shortcut = _shortcut;
	}
	
	boolean isShortcut() {
		return shortcut;
	}
	
	boolean isMarked() {
		return shortcut;
	}
	
	Vertex getOpposite(Vertex v) {
		return (v == first)? second: first;
	}
	
	public String toString() {
		return first.describe()+"-"+second.describe();
	}
}
