package app.chart.label;

/**
 * Data-provider keys for port data of edges.
 */
public final class PortConstraintKeys {
    /** Edge to its source PortConstraintFactory. */
    public static final Object SOURCE_PORT_CONSTRAINT_KEY = "PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY";
    /** Edge to its target PortConstraintFactory. */
    public static final Object TARGET_PORT_CONSTRAINT_KEY = "PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY";
    /** Edge to the group of edges that share its source port. */
    public static final Object SOURCE_GROUP_KEY = "PortConstraintKeys.SOURCE_GROUP_KEY";
    /** Edge to the group of edges that share its target port. */
    public static final Object TARGET_GROUP_KEY = "PortConstraintKeys.TARGET_GROUP_KEY";
    /** Edge to its source port offset. */
    public static final Object SOURCE_PORT_OFFSET = "PortConstraintKeys.SOURCE_PORT_OFFSET";
    /** Edge to its target port offset. */
    public static final Object TARGET_PORT_OFFSET = "PortConstraintKeys.TARGET_PORT_OFFSET";

    private PortConstraintKeys() {}
}
