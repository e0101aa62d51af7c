package app.graph.link;

/**
 * The arcs at a vertex as a chain of links closed by a sentinel link: the sentinel's next is
 * the first link and its prev the last. Links are walked with getOther, since a spliced link
 * may face either way.
 */
class EdgeRing {
	private Link sentinel;
	
	EdgeRing() {
		sentinel = new Link(null, null, null);
		reset();
	}
	
	boolean isEmpty() {
		return sentinel.next == sentinel;
	}
	
	boolean hasArcs() {
		return !isEmpty();
	}
	
	Arc addArc(Arc arc) {
		Link last = sentinel.prev;
		Link link = new Link(arc, last, sentinel);
		if (last == sentinel)
			sentinel.next = link;
		else
			last.replaceLink(sentinel, link);
		sentinel.prev = link;
		return arc;
	}
	
	Link firstLink() {
		return isEmpty()? null: sentinel.next;
	}
	
	Link lastLink() {
		return isEmpty()? null: sentinel.prev;
	}
	
	Arc firstArc() {
		return isEmpty()? null: sentinel.next.getArc();
	}
	
	Arc lastArc() {
		return isEmpty()? null: sentinel.prev.getArc();
	}
	
	Link linkOf(Arc arc) {
		Link before = sentinel;
		for (Link link = sentinel.next; link != sentinel; link = step(before, before = link)) {
			if (link.getArc() == arc)
				return link;
		}
		return null;
	}
	
	Link linkAfter(Arc arc) {
		Link before = sentinel;
		for (Link link = sentinel.next; link != sentinel; link = step(before, before = link)) {
			if (link.getArc() == arc) {
				Link after = link.getOther(before);
				return (after == sentinel)? null: after;
			}
		}
		return null;
	}
	
	private static Link step(Link before, Link link) {
		return link.getOther(before);
	}
	
	void removeArc(Arc arc) {
		Link link = linkOf(arc);
		if (link == null)
			throw new RuntimeException("Arc not in the ring!");
		link.unlink();
	}
	
	// the first link's sentinel side now leads to link
	void connectFirst(Link link) {
		sentinel.next.replaceLink(sentinel, link);
	}
	
	void connectLast(Link link) {
		sentinel.prev.replaceLink(sentinel, link);
	}
	
	void reset() {
		sentinel.prev = sentinel;
		sentinel.next = sentinel;
	}
	
	void clear() {
		reset();
	}
	
	public String toString() {
		String res = "[";
		Link before = sentinel;
		for (Link link = sentinel.next; link != sentinel; link = step(before, before = link)) {
			if (before != sentinel)
				res += ", ";
			res += link.getArc().toString();
		}
		return res + "]";
	}
}
