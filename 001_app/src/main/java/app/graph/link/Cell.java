package app.graph.link;

/**
 * A cell of an ElementRing.
 */
class Cell {
	Cell prev;
	Cell next;
	private Edge element;
	
	Cell(Edge elem, Cell _prev, Cell _next) {
		element = elem;
		prev = _prev;
		next = _next;
	}
	
	Edge getElement() {
		return element;
	}
	
	Cell getNext() {
		return next;
	}
	
	void setNext(Cell cell) {
		next = cell;
	}
	
	Cell getPrev() {
		return prev;
	}
	
	void setPrev(Cell cell) {
		prev = cell;
	}
	
	Cell insertAfter(Edge elem) {
		Cell cell = new Cell(elem, null, null);
		linkAfter(cell);
		return cell;
	}
	
	void linkAfter(Cell cell) {
		cell.prev = this;
		cell.next = next;
		next.prev = cell;
		next = cell;
	}
	
	// moves all cells of the ring after this cell and leaves the ring empty
	void spliceAfter(ElementRing ring) {
		if (ring.isEmpty())
			return;
		Cell first = ring.firstCell();
		Cell last = ring.lastCell();
		last.next = next;
		next.prev = last;
		first.prev = this;
		next = first;
		ring.sentinel.next = ring.sentinel;
		ring.sentinel.prev = ring.sentinel;
	}
	
	// a removed cell points at itself, so removing it again changes nothing
	void remove() {
		prev.next = next;
		next.prev = prev;
		next = this;
		prev = this;
	}
}
