package app.graph;

/**
 * A cell of a CellList: holds one element and links to its neighbours.
 */
public class ListCell {
    Object value;
    ListCell next;
    ListCell prev;

    ListCell(Object value) {
        this.value = value;
    }

    /** The next cell, or null at the end. */
    public ListCell next() {
        return next;
    }

    /** The previous cell, or null at the start. */
    public ListCell prev() {
        return prev;
    }

    public Object value() {
        return value;
    }
}
