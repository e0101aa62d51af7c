package app.graph.routing;

/**
 * Kinds of nodes that the router puts into a layer.
 */
class NodeKind {
    /** A node that only carries an edge through a layer or past a node side. */
    static final Object DUMMY = "NodeKind.DUMMY";
}
