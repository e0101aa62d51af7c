package app.graph.link;

/**
 * A node of the tree at some level; its own cell can be linked into its parent's ring.
 */
class Graph extends Vertex {
	private int index;
	private int level;
	private Cell cell;
	
	Graph(int _index, int _level) {
		index = _index;
		level = _level;
		cell = new Cell(null, null, null);
		cell.setNext(cell);
		cell.setPrev(cell);
	}
	
	String describe() {
		return ""+index;
	}
	
	Graph getGraph() {
		return this;
	}
	
	int getIndex() {
		return index;
	}
	
	int getLevel() {
		return level;
	}
	
	Cell getCell() {
		return cell;
	}
}
