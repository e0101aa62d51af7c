/*
 * A circular doubly linked list of Edges built around a sentinel Cell, which links to itself when
 * the ring is empty. Inserts, splices and removals all go through Cell methods placed relative to
 * the sentinel, so the first element is sentinel.next and the last is sentinel.prev.
 */
package app.graph.link;

import java.util.Iterator;

class ElementRing {
	Cell sentinel;
	
	ElementRing() {
		sentinel = new Cell(null, null, null);
		sentinel.setNext(sentinel);
		sentinel.setPrev(sentinel);
	}
	
	boolean isEmpty() {
		return sentinel.getNext() == sentinel;
	}
	
	
	public Iterator iterator() {
		return new Iterator() {
			Cell cursor = sentinel;
			
			public boolean hasNext() {
				return cursor.next != sentinel;
			}

			public Object next() {
				cursor = cursor.next;
				return cursor.getElement();
			}
			
			// Stepping the cursor back to the previous cell lets the following next() continue
			// with the element after the removed one.
			public void remove() {
				Cell prev = cursor.prev;
				cursor.remove();
				cursor = prev;
			}
		};
	}
	
	Cell insertLast(Edge elem) {
		return sentinel.prev.insertAfter(elem);
	}
	
	void linkLast(Cell cell) {
		sentinel.prev.linkAfter(cell);
	}
	
	Cell insertFirst(Edge elem) {
		return sentinel.insertAfter(elem);
	}
	
	void linkFirst(Cell cell) {
		sentinel.linkAfter(cell);
	}
	
	void appendAll(ElementRing ring) {
		lastCell().spliceAfter(ring);
	}

	void prependAll(ElementRing ring) {
		sentinel.spliceAfter(ring);
	}
	
	/**
	 * The argument ring is reversed in place before splicing, so the caller's ring is changed.
	 */
	void appendReversed(ElementRing ring) {
		ring.reverse();
		appendAll(ring);
	}

	void prependReversed(ElementRing ring) {
		ring.reverse();
		prependAll(ring);
	}
	
	Cell firstCell() {
		return sentinel.next;
	}
	
	Cell lastCell() {
		return sentinel.prev;
	}
	
	Edge removeFirst() {
		Cell first = sentinel.next;
		if (first == sentinel)
			throw new RuntimeException("List is empty! Cannot remove any elements!");
		Edge res = first.getElement();
		first.remove();
		return res;
	}
	
	Edge removeLast() {
		Cell last = sentinel.prev;
		if (last == sentinel)
			throw new RuntimeException("List is empty! Cannot remove any elements!");
		Edge res = last.getElement();
		last.remove();
		return res;
	}

	/**
	 * There is no emptiness check here, so on an empty ring this reads the sentinel's element
	 * instead of throwing like removeFirst.
	 */
	Edge peekFirst() {
		return sentinel.next.getElement();
	}
	
	Edge peekLast() {
		return sentinel.prev.getElement();
	}
	
	// swaps the neighbours of every cell, sentinel included
	void reverse() {
		Cell cell = sentinel; 
		Cell nextCell;
		do {
			nextCell = cell.getNext();
			cell.setNext(cell.getPrev());
			cell.setPrev(nextCell);
			// After the swap, getPrev holds the old next, so the walk still moves forward; a ring
			// S, A, B ends as S, B, A.
			cell = cell.getPrev();
		} while (cell != sentinel);
		
	}
	
	public String toString() {
		String res = "[";
		Iterator iterator = iterator();
		while (iterator.hasNext()) {
			if (res != "[")
				res += ", ";
			res += "(" + iterator.next().toString() + ")";
		}
		res += "]";
		return res;
	}
}
