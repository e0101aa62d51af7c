package app.graph;

/**
 * Cursor over a sequence of elements.
 */
public interface NameIterator {
    boolean isValid();

    Object value();

    void advance();

    void retreat();

    void rewind();

    void toEnd();

    int size();
}
