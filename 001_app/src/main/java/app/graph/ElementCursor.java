/*
 * Walks a fixed array taken when the cursor is made, with one position shared by all three cursor
 * interfaces. ok and isValid only check bounds, so stepping past either end leaves the cursor
 * invalid rather than throwing.
 */
package app.graph;

/**
 * Cursor over a snapshot of elements, so the graph may change while it runs.
 */
class ElementCursor implements NameIterator, ArcIterator, NodeIterator {
    private final Object[] elements;
    private int position;

    ElementCursor(Object[] elements) {
        this(elements, 0);
    }

    ElementCursor(Object[] elements, int position) {
        this.elements = elements;
        this.position = position;
    }

    public boolean ok() {
        return position >= 0 && position < elements.length;
    }

    public boolean isValid() {
        return ok();
    }

    public Object value() {
        return elements[position];
    }

    public Edge edge() {
        return (Edge) elements[position];
    }

    public Vertex node() {
        return (Vertex) elements[position];
    }

    public void next() {
        position++;
    }

    public void advance() {
        position++;
    }

    public void retreat() {
        position--;
    }

    public void previous() {
        // Example: at 0 of 3 elements this moves to 2; on an empty array it gives -1, which is
        // invalid.
        position = position <= 0 ? elements.length - 1 : position - 1;
    }

    public void cyclicNext() {
        // Example: at 2 of 3 elements this moves to 0.
        position = position + 1 >= elements.length ? 0 : position + 1;
    }

    public void rewind() {
        position = 0;
    }

    public void toEnd() {
        position = elements.length - 1;
    }

    public int size() {
        return elements.length;
    }
}
