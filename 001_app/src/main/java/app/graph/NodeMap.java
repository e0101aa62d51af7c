package app.graph;

/**
 * Data keyed by nodes.
 */
public interface NodeMap extends ObjectMap {
}
