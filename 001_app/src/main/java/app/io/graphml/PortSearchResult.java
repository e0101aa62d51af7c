package app.io.graphml;

/**
 * A port found for an edge end, or made for a port element.
 */
public interface PortSearchResult {
}
