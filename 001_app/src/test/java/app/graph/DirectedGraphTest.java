/*
 * Checks the directed graph's edge lists and dense indexing under hiding, unhiding, moving,
 * retargeting, sorting, reordering and node removal. outEdges and inEdges walk a vertex's linked
 * lists, so the assertions check both order and linkage.
 */
package app.graph;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Comparator;
import org.junit.jupiter.api.Test;

class DirectedGraphTest {

    private static Edge[] outEdges(Vertex v) {
        Edge[] result = new Edge[v.outDegree()];
        int i = 0;
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge())
            result[i++] = e;
        return result;
    }

    private static Edge[] inEdges(Vertex v) {
        Edge[] result = new Edge[v.inDegree()];
        int i = 0;
        for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge())
            result[i++] = e;
        return result;
    }

    @Test
    void buildHideUnhideMoveAndChange() {
        DirectedGraph g = new DirectedGraph();
        Vertex a = g.createNode(), b = g.createNode(), c = g.createNode();
        Edge ab = g.createEdge(a, b), ac = g.createEdge(a, c), cb = g.createEdge(c, b);

        assertEquals(2, a.outDegree());
        assertEquals(2, b.inDegree());
        assertSame(ab, b.firstInEdge());
        assertSame(cb, b.lastInEdge());
        assertArrayEquals(new Edge[]{ab, ac}, outEdges(a));
        assertSame(c, ac.opposite(a));
        assertSame(a, ac.opposite(c));
        assertSame(g, ab.getGraph());

        // Hiding ac takes it out of the edge array and renumbers the rest densely (ab 0, cb 1). c
        // is left with only cb, so its degree is 1.
        g.hideEdge(ac);
        assertEquals(2, g.getEdgeArray().length);
        assertEquals(0, c.inDegree());
        assertEquals(1, c.degree());
        assertEquals(0, ab.index());
        assertEquals(1, cb.index());
        assertArrayEquals(new Edge[]{ab}, outEdges(a));

        // Unhiding appends: ac gets index 2 and goes last in a's out-list and first in c's empty
        // in-list.
        g.unhideEdge(ac);
        assertEquals(2, ac.index());
        assertSame(ac, a.lastOutEdge());
        assertSame(ac, c.firstInEdge());

        // After null places first, before null places last.
        Edge ca = g.createEdge(c, a);
        // ca moves from c→a to a→b. The two flags next to the neighbour edges say after (0) or
        // before (1), so its source goes first at a and its target goes before ab at b.
        g.moveEdge(ca, a, null, 0, b, ab, 1);
        assertArrayEquals(new Edge[]{ca, ab, ac}, outEdges(a));
        assertArrayEquals(new Edge[]{ca, ab, cb}, inEdges(b));
        g.moveEdge(ca, a, ab, 0, b, null, 1);
        assertArrayEquals(new Edge[]{ab, ca, ac}, outEdges(a));
        assertArrayEquals(new Edge[]{ab, cb, ca}, inEdges(b));

        // The unchanged source end keeps its place; the new target end goes last.
        g.changeEdge(ca, a, c);
        assertArrayEquals(new Edge[]{ab, ca, ac}, outEdges(a));
        assertArrayEquals(new Edge[]{ac, ca}, inEdges(c));
        // ca no longer ends at a, so a has no in-edges.
        assertEquals(0, a.inDegree());

        // The comparator sorts by target index in descending order: the edges to c (index 2) come
        // before ab, whose target b has index 1.
        a.sortOutEdges(new Comparator() {
            public int compare(Object x, Object y) {
                return ((Edge) y).target().index() - ((Edge) x).target().index();
            }
        });
        assertEquals(c, a.firstOutEdge().target());
        assertSame(ab, a.lastOutEdge());
        assertEquals(3, a.outDegree());

        // reorderEdge moves ab to the end of the edge array; with four edges that is index 3.
        g.reorderEdge(ab);
        assertSame(ab, g.getEdgeArray()[3]);

        // Removing c also removes ac, cb and ca, leaves ab, and renumbers b to 1.
        g.removeNode(c);
        assertEquals(2, g.nodeCount());
        assertEquals(1, b.index());
        assertArrayEquals(new Edge[]{ab}, g.getEdgeArray());
        assertEquals(1, a.degree());
    }

    @Test
    void hiddenNodesLeaveDenseIndices() {
        DirectedGraph g = new DirectedGraph();
        Vertex a = g.createNode(), b = g.createNode(), c = g.createNode();
        // Hiding a renumbers the visible vertices from 0, and unhiding appends a at the end
        // instead of its old slot.
        g.hideVertex(a);
        assertEquals(0, b.index());
        assertEquals(1, c.index());
        g.unhideVertex(a);
        assertArrayEquals(new Vertex[]{b, c, a}, g.getNodeArray());
        assertEquals(2, a.index());
    }
}
