/*
 * Keeps elements in a doubly linked chain of ListCell objects with first and last pointers and a
 * size count, and hands the cells to callers so they can insert or remove at a known spot without
 * a search. Every insert goes through insertAfter or insertBefore, which fix both neighbours'
 * links and the end pointers, and removeCell undoes that. cursor works on a toArray snapshot,
 * while iterator walks the live cells and can remove the current one.
 */
package app.graph;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Doubly linked list whose cells are open to the caller.
 */
public class CellList extends AbstractCollection {
    /**
     * first and last are both null exactly when the list is empty.
     */
    private ListCell first;
    private ListCell last;
    private int size;

    public CellList() {
    }

    public CellList(Object[] elements) {
        for (int i = 0; i < elements.length; i++)
            add(elements[i]);
    }

    public boolean add(Object o) {
        insertAfter(o, last);
        return true;
    }

    public void addFirst(Object o) {
        insertBefore(o, first);
    }

    /** Inserts o before cell c; a null cell means at the end. */
    public ListCell insertBefore(Object o, ListCell c) {
        // On an empty list last is also null, so insertAfter puts the cell at the start, which is
        // also the end.
        if (c == null)
            return insertAfter(o, last);
        ListCell cell = new ListCell(o);
        cell.next = c;
        cell.prev = c.prev;
        // A cell with no prev is the first, so the new cell takes its place as first.
        if (c.prev == null)
            first = cell;
        else
            c.prev.next = cell;
        c.prev = cell;
        size++;
        return cell;
    }

    /** Inserts o after cell c; a null cell means at the start. */
    public ListCell insertAfter(Object o, ListCell c) {
        ListCell cell = new ListCell(o);
        cell.prev = c;
        // Example: on an empty list with c null, next is null, so the new cell becomes last here
        // and first below.
        cell.next = c == null ? first : c.next;
        if (cell.next == null)
            last = cell;
        else
            cell.next.prev = cell;
        if (c == null)
            first = cell;
        else
            c.next = cell;
        size++;
        return cell;
    }

    public ListCell firstCell() {
        return first;
    }

    public ListCell lastCell() {
        return last;
    }

    /**
     * c must be a cell of this list; its neighbours or the end pointers are joined around it.
     */
    public Object removeCell(ListCell c) {
        if (c.prev == null)
            first = c.next;
        else
            c.prev.next = c.next;
        if (c.next == null)
            last = c.prev;
        else
            c.next.prev = c.prev;
        // A removed cell keeps no links into the list.
        c.next = null;
        c.prev = null;
        size--;
        return c.value;
    }

    /** The first cell holding o, or null. */
    public ListCell cellOf(Object o) {
        // Matches by equals, not identity; a null o matches a null value.
        for (ListCell c = first; c != null; c = c.next)
            if (o == null ? c.value == null : o.equals(c.value))
                return c;
        return null;
    }

    public Object first() {
        if (first == null)
            throw new NoSuchElementException();
        return first.value;
    }

    public Object last() {
        if (last == null)
            throw new NoSuchElementException();
        return last.value;
    }

    public Object elementAt(int i) {
        if (i < 0 || i >= size)
            throw new IndexOutOfBoundsException("" + i);
        ListCell c = first;
        // Walks from the first cell, so the cost grows with i.
        for (; i > 0; i--)
            c = c.next;
        return c.value;
    }

    public boolean remove(Object o) {
        ListCell c = cellOf(o);
        if (c == null)
            return false;
        removeCell(c);
        return true;
    }

    /**
     * Only the end pointers and count are reset; cells still held by callers keep their old links.
     */
    public void clear() {
        first = null;
        last = null;
        size = 0;
    }

    public int size() {
        return size;
    }

    public NameIterator cursor() {
        return new ElementCursor(toArray());
    }

    public Iterator iterator() {
        return new Iterator() {
            private ListCell next = first;
            private ListCell current;

            public boolean hasNext() {
                return next != null;
            }

            public Object next() {
                if (next == null)
                    throw new NoSuchElementException();
                current = next;
                next = next.next;
                return current.value;
            }

            // next was already moved past current, so removing current does not disturb the walk;
            // a second call throws because current is cleared.
            public void remove() {
                if (current == null)
                    throw new IllegalStateException();
                removeCell(current);
                current = null;
            }
        };
    }
}
