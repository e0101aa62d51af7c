package app.graph.routing;

/**
 * Data-provider keys under which each node's extra room on the left and right is published.
 */
class InsetKeys {
    static final Object LEFT = "InsetKeys.LEFT";
    static final Object RIGHT = "InsetKeys.RIGHT";
}
