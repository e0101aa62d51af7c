package app.graph;

/**
 * Data keyed by edges.
 */
public interface EdgeMap extends ObjectMap {
}
