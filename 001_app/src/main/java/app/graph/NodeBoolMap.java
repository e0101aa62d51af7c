package app.graph;

/**
 * Data keyed by edges.
 */
public interface NodeBoolMap extends ObjectMap {
}
