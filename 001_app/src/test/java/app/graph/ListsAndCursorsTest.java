/*
 * Checks the linked list types. CellList must keep cell links consistent through insertions and
 * removals. The Node vertex list must work as a java.util collection and as a cursor source. The
 * per-vertex edge cursors must wrap cyclically, and lists copied from them must be independent
 * snapshots.
 */
package app.graph;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import org.junit.jupiter.api.Test;

class ListsAndCursorsTest {

    @Test
    void cellsStayLinked() {
        CellList list = new CellList(new Object[]{"b"});
        ListCell b = list.firstCell();
        // insertBefore and insertAfter return the new cells, which stay valid handles for later
        // link checks.
        ListCell a = list.insertBefore("a", b);
        ListCell c = list.insertAfter("c", b);
        list.addFirst("0");
        list.add("d");
        assertEquals("[0, a, b, c, d]", list.toString());
        assertSame(b, a.next());
        assertSame(a, b.prev());
        // removeCell returns the element and joins the neighbours, so a and c become adjacent.
        assertEquals("b", list.removeCell(b));
        assertSame(c, a.next());
        assertSame(a, c.prev());
        // After the removal the list is [0, a, c, d], so index 2 holds c.
        assertEquals("c", list.elementAt(2));
        assertSame(c, list.cellOf("c"));
        assertTrue(list.remove("0"));
        assertEquals("a", list.first());
        assertEquals("d", list.last());
        assertSame(list.lastCell(), list.cellOf("d"));
        assertEquals(3, list.size());
    }

    @Test
    void nodeListIsACollection() {
        DirectedGraph g = new DirectedGraph();
        Vertex a = g.createNode(), b = g.createNode();
        Node nodes = new Node(a);
        nodes.add(b);
        assertTrue(new HashSet(nodes).contains(b));
        CellList layers = new CellList(new Object[]{nodes});
        // The typed toArray fills a Node[], which shows the list can hold vertex lists as
        // elements.
        Node[] array = (Node[]) layers.toArray(new Node[layers.size()]);
        assertSame(nodes, array[0]);
        Object[] vertices = nodes.toArray(new Vertex[2]);
        assertArrayEquals(new Vertex[]{a, b}, vertices);
        NodeIterator it = nodes.nodes();
        assertSame(a, it.node());
        it.next();
        assertSame(b, it.node());
        it.next();
        // After the last vertex the cursor reports not ok instead of wrapping.
        assertFalse(it.ok());
    }

    @Test
    void edgeCursorsWrapAroundTheNode() {
        DirectedGraph g = new DirectedGraph();
        Vertex v = g.createNode(), w = g.createNode();
        Edge out1 = g.createEdge(v, w), out2 = g.createEdge(v, w), in = g.createEdge(w, v);

        // v.edges() lists out-edges in creation order and then in-edges, and cyclicNext goes from
        // the last one back to the first.
        ArcIterator it = v.edges();
        assertSame(out1, it.edge());
        it.next();
        assertSame(out2, it.edge());
        it.next();
        assertSame(in, it.edge());
        it.cyclicNext();
        assertSame(out1, it.edge());

        // The ordered edges are the out-edges that have an opposite edge, in a cycle.
        ArcIterator from = v.edgesFrom(out1);
        // previous wraps too: before out1 comes out2, and before out2 comes out1. in is not part
        // of this cycle.
        from.previous();
        assertSame(out2, from.edge());
        from = v.edgesFrom(out2);
        from.previous();
        assertSame(out1, from.edge());

        // A list copied from a cursor is a snapshot.
        ArcList copy = new ArcList(v.edges());
        g.hideEdge(out2);
        assertEquals(3, copy.size());
        assertSame(out1, copy.firstEdge());
        assertSame(in, copy.lastEdge());
        assertEquals(2, new ArcList(v.edges()).size());
        // w is the source of the edge that enters v, so it comes first among v's predecessors.
        NodeIterator sources = v.predecessors();
        assertSame(w, sources.node());
    }
}
