/*
 * A node in a doubly linked chain of Arcs with two sides, 0 for prev and 1 for next, which need
 * not match a neighbour's own direction. Methods therefore find a neighbour by identity through
 * getOther, replaceLink and sideOf, and throw when the given link is not adjacent.
 */
package app.graph.link;

class Link {
	Link prev;
	Link next;
	Arc arc;
	
	Link(Arc _arc, Link _prev, Link _next) {
		arc = _arc;
		prev = _prev;
		next = _next;
	}
	
	Arc getArc() {
		return arc;
	}
	
	Link getOther(Link other) {
		if (other == prev)
			return next;
		else if (other == next)
			return prev;
		else
			throw new RuntimeException("Link not known!");
	}
	
	Link getLink(int i) {
		return (i == 0)? prev: next;
	}
	
	void setLink(int i, Link link) {
		if (i == 0)
			prev = link;
		else
			next = link;
	}
	
	void replaceLink(Link old, Link link) {
		if (old == prev)
			prev = link;
		else if (old == next)
			next = link;
		else
			throw new RuntimeException("Link not known!");
		
	}
	
	int sideOf(Link other) {
		if (other == prev)
			return 0;
		else if (other == next)
			return 1;
		else
			throw new RuntimeException("Element not adjacent to this element!");
	}
	
	/**
	 * Bridges the two neighbours to each other and then clears both sides; a null side is skipped,
	 * so a link at the end of a chain can also be unlinked.
	 */
	Link unlink() {
		if (prev != null)
			prev.replaceLink(this, next);
		if (next != null) 
			next.replaceLink(this, prev);
		prev = null;
		next = null;
		return this;
	}
	
	
	// places link on the side of this link that faces away from old
	void insertAfter(Link old, Link link) {
		if (old == prev) {
			next.replaceLink(this, link);
			link.setLink(1, next);
			next = link;
			link.setLink(0, this);
		} else if (old == next) {
			prev.replaceLink(this, link);
			link.setLink(0, prev);
			prev = link;
			link.setLink(1, this);
		} else
			throw new RuntimeException("Link not known!");
	}
	
	
	// splices all links of the ring in on the side facing away from old, then resets the ring
	void attachRing(Link old, EdgeRing ring) {
		if (!ring.isEmpty()) {
			if (old == prev) {
				// The neighbour facing away from old is rewired to the ring's last link before
				// next is overwritten, otherwise that neighbour would be lost.
				next.replaceLink(this, ring.lastLink());
				ring.connectLast(next);
				next = ring.firstLink();
				ring.connectFirst(this);
			} else if (old == next) {
				prev.replaceLink(this, ring.lastLink());
				ring.connectLast(prev);
				prev = ring.firstLink();
				ring.connectFirst(this);
			} else
				throw new RuntimeException("Link not known!");
			ring.reset();
		}
	}
	
	
	// inserts link between this link and its neighbour on side i
	Link swapWith(int i, Link link) {
		// With i = 1 and this next to N, the result is this, link, N; the neighbour on side i must
		// be non-null.
		Link old = getLink(i);
		link.setLink(i, old);
		link.setLink(i^1, this);
		old.replaceLink(this, link);
		setLink(i, link);
		return link;
	}
	

	Link insertArc(int i, Arc arc) {
		return swapWith(i, new Link(arc, null, null));
	}
}
