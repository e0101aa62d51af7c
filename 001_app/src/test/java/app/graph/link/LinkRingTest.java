/*
 * Exercises two linked structures of the graph package: an ElementRing of edges, checked for
 * insertion at both ends, reversed splicing, iterator removal and removal until empty, and the
 * edge list a Vertex keeps, checked for its order while a ring is spliced in and arcs are
 * inserted, removed or replaced. Both tests use the graphs array as their vertices, with graphs[0]
 * as the shared source.
 */
package app.graph.link;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Iterator;
import org.junit.jupiter.api.Test;

class LinkRingTest {
    private Graph[] graphs = {new Graph(0, 0), new Graph(1, 1), new Graph(2, 1), new Graph(3, 1), new Graph(4, 1),
            new Graph(5, 1)};

    /**
     * Every edge built here leaves graphs[0], so the ring's text shows each as 0^n.
     */
    private Edge edge(int to) {
        return new Edge(graphs[0], graphs[to]);
    }

    @Test
    void elementRingInsertsRemovesAndSplices() {
        ElementRing ring = new ElementRing();
        Edge e1 = edge(1);
        Edge e2 = edge(2);
        Edge e0 = edge(3);
        ring.insertLast(e1);
        ring.insertLast(e2);
        ring.insertFirst(e0);
        assertEquals("[(0^3: []), (0^1: []), (0^2: [])]", ring.toString());

        ElementRing tail = new ElementRing();
        Edge e4 = edge(4);
        Edge e5 = edge(5);
        tail.insertLast(e4);
        tail.insertLast(e5);
        // The tail [e4, e5] is spliced on in reverse, giving e0, e1, e2, e5, e4, and the tail is
        // left empty.
        ring.appendReversed(tail);
        assertTrue(tail.isEmpty());
        assertSame(e4, ring.peekLast());
        assertSame(e5, ring.lastCell().getPrev().getElement());

        Iterator it = ring.iterator();
        it.next();
        it.next();
        // The iterator has returned e0 and e1, so remove drops e1 and the next call yields e2.
        it.remove();
        assertSame(e2, it.next());
        assertSame(e0, ring.removeFirst());
        assertSame(e4, ring.removeLast());
        assertSame(e2, ring.removeFirst());
        assertSame(e5, ring.removeFirst());
        assertThrows(RuntimeException.class, ring::removeFirst);

        // The test expects the cell linked in from graphs[1] to leave the ring when a new edge
        // from graphs[0] to graphs[1] is detached.
        ring.linkFirst(graphs[1].getCell());
        new Edge(graphs[0], graphs[1]).detach();
        assertTrue(ring.isEmpty());
    }

    @Test
    void edgeRingKeepsItsOrderThroughSplicesAndRemovals() {
        Vertex v = graphs[0];
        Arc a1 = v.attachEdge(new Arc(v, graphs[1], true));
        Arc a2 = v.attachEdge(new Arc(v, graphs[2], false));
        Arc a3 = v.attachEdge(new Arc(v, graphs[3], false));
        assertSame(a1, v.firstEdge());
        assertSame(a3, v.edgeAt(1));
        assertEquals(1, v.indexOfEdge(a3, -1));
        assertThrows(RuntimeException.class, () -> v.indexOfEdge(a2, -1));

        Vertex w = graphs[4];
        EdgeRing ring = new EdgeRing();
        ring.addArc(new Arc(w, graphs[4], false));
        ring.addArc(new Arc(w, graphs[5], false));
        v.cellOf(a2).attachRing(v.cellOf(a1), ring);
        assertTrue(ring.isEmpty());
        assertEquals("[0-1, 0-2, 4-4, 4-5, 0-3]", v.edgeListText());

        v.cellOf(a3).insertArc(1, new Arc(v, graphs[5], false));
        assertEquals("[0-1, 0-2, 4-4, 4-5, 0-3, 0-5]", v.edgeListText());
        v.removeEndEdge(v.lastEdge());
        v.removeEndEdge(a2);
        assertEquals("[0-1, 4-4, 4-5, 0-3]", v.edgeListText());

        graphs[1].attachEdge(new Arc(graphs[1], graphs[3], false));
        graphs[1].attachEdge(a1);
        // Removing v's entry at index 0 takes a1 out of graphs[1]'s list too, leaving only 1-3
        // there; index 1 then holds 4-5, built with false as its third argument, and that call
        // throws.
        v.removeShortcut(0);
        assertEquals("[4-4, 4-5, 0-3]", v.edgeListText());
        assertEquals("[1-3]", graphs[1].edgeListText());
        assertThrows(RuntimeException.class, () -> v.removeShortcut(1));

        Arc shortcut = v.attachEdge(new Arc(v, graphs[2], true));
        v.removeEdge(a3, shortcut, 1);
        assertEquals("[4-4, 4-5, 0-2]", v.edgeListText());
    }
}
