package app.graph.routing;

/**
 * Switches of the lane code; both stay off in a normal run.
 */
class Flags {
    static boolean checkMode;
    static int skip;
}
