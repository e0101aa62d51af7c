/*
 * Checks the Cursors helpers: joining cursors, walking them as iterators forwards and backwards,
 * and copying all their elements into an array. A reverse walk works on a CellList cursor but is
 * refused for a cursor built from a collection.
 */
package app.reflect;

import static org.junit.jupiter.api.Assertions.*;

import app.graph.CellList;
import java.util.Arrays;
import java.util.Iterator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CursorsTest {

    @Test
    void concatAndFillArray() {
        Iterator it = Cursors.asIterator(Cursors.concat(Cursors.fromCollection(Arrays.asList(new Object[]{"1", "2"})),
                Cursors.fromCollection(Arrays.asList(new Object[]{"3"}))));
        assertEquals("1", it.next());
        assertEquals("2", it.next());
        assertEquals("3", it.next());
        assertFalse(it.hasNext());

        // With null for the array argument, fillArray must supply an array sized to the three
        // elements from both cursors.
        Object[] filled = Cursors.fillArray(Cursors.concat(Cursors.fromCollection(Arrays.asList(new Object[]{"1", "2"})),
                new CellList(new Object[]{"3"}).cursor()), null);
        assertArrayEquals(new Object[]{"1", "2", "3"}, filled);
    }

    @Test
    void reverseIteratorNeedsASeekableCursor() {
        Iterator back = Cursors.asReverseIterator(new CellList(new Object[]{"1", "2", "3"}).cursor());
        assertEquals("3", back.next());
        assertEquals("2", back.next());
        assertEquals("1", back.next());
        assertFalse(back.hasNext());
        // The refusal must come when the reverse iterator is created, before any element is read.
        assertThrows(UnsupportedOperationException.class,
                new Executable() {
                    public void execute() {
                        Cursors.asReverseIterator(Cursors.fromCollection(Arrays.asList(new Object[]{"1"})));
                    }
                });
    }
}
