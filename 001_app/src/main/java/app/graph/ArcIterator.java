package app.graph;

/**
 * Cursor over edges.
 */
public interface ArcIterator {
    boolean ok();

    Edge edge();

    void next();

    /** Moves back; from the first edge it wraps to the last. */
    void previous();

    /** Moves on; from the last edge it wraps to the first. */
    void cyclicNext();
}
