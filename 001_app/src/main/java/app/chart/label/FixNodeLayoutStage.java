package app.chart.label;

import app.graph.ArcIterator;
import app.graph.ArcList;
import app.graph.Edge;
import app.graph.NodeIterator;
import app.graph.Node;
import app.graph.DataProvider;
import app.geom.Point;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;

public class FixNodeLayoutStage extends LayoutStage {
    /**
     * This key looks up the per-node flag map in the layout context. If no map is registered,
     * doLayout just runs the core layout.
     */
    public static final Object FIXED_NODE_KEY = "y.layout.FixNodeLayoutStage.FIXED_NODE_DPKEY";
    /**
     * The center of the fixed nodes' bounds keeps its position.
     */
    public static final byte POLICY_CENTER = 1;
    /**
     * The top-left corner of the fixed nodes' bounds keeps its position.
     */
    public static final byte POLICY_TOP_LEFT = 2;
    private boolean fixedOnly;
    private boolean useNodeBounds;
    private byte policy = POLICY_CENTER;
    public static int state;

    public FixNodeLayoutStage() {
    }

    public FixNodeLayoutStage( final Layouter context) {
        super(context);
    }

    /**
     *    Returns the policy that determines which point of the fixed nodes'
     *    bounds keeps its position.
     *
     *    @see #POLICY_CENTER
     *    @see #POLICY_TOP_LEFT
     */
    public byte getPolicy() {
        return policy;
    }

    /**
     *  Sets the policy that determines which point of the fixed nodes'
     *  bounds keeps its position.
     *
     *  @see #getPolicy()
     *  @see #POLICY_CENTER
     *  @see #POLICY_TOP_LEFT
     *  @throws IllegalArgumentException When an unregistered policy was chosen
     */
    public void setPolicy( final byte policy) {
        switch (policy) {
            case POLICY_CENTER:
            case POLICY_TOP_LEFT:
                this.policy = policy;
                break;
            default:
                throw new IllegalArgumentException("Invalid policy: "
                        + policy);
        }
    }

    public boolean isFixedOnly() {
        return fixedOnly;
    }

    public void setFixedOnly(final boolean fixedOnly) {
        this.fixedOnly = fixedOnly;
    }

    public boolean isUseNodeBounds() {
        return useNodeBounds;
    }

    public void setUseNodeBounds( final boolean useNodeBounds) {
        this.useNodeBounds = useNodeBounds;
    }

    /**
     * Indicates if the associated core layout algorithm can be applied to the
     * given layout graph.
     * @param context the layout context
     * @return <code>true</code> if it is possible to apply the associated core
     * 		   algorithm to <code>context</code> layout graph, <code>false</code>
     * 		   otherwise.
     */
    public boolean canLayout( final LayoutContext context) {
        return canLayoutCore(context);
    }

    /**
     * Performs a layout on the given graph.
     *
     * <p>
     * The anchor point of the fixed nodes of <code>context</code> is computed
     * before and after running the core layout, and the graph is translated
     * so that this point keeps its position.
     * </p>
     *
     * @param context contains the graph and its decorations to calculate the
     *        layout for
     */
    public void doLayout( final LayoutContext context) {
        final DataProvider fixedNodeMap = context.getDataProvider(FIXED_NODE_KEY);
        // With no map there is nothing to pin, so the graph is not translated.
        if (fixedNodeMap == null) {
            doLayoutCore(context);
        } else {
            // gather fixed nodes
            final Node nodelist = new Node();
            // Fixed nodes are collected before the core layout runs, so the same set is measured
            // both times.
            for (NodeIterator eit = context.nodes(); eit.ok(); eit.next()) {
                if (fixedNodeMap.getBool(eit.node())) {
                    nodelist.add(eit.node());
                }
            }
            final Point anchorPoint, toSketchTmp;
            // The anchor must be taken before doLayoutCore, because the core layout moves the
            // nodes.
            anchorPoint = computeAnchorPoint(context, nodelist);
            doLayoutCore(context);
            toSketchTmp = computeAnchorPoint(context, nodelist);

            // move all nodes
            if (anchorPoint != null && toSketchTmp != null) {
                // The shift is the before point minus the after point. For example, a center at
                // (100, 50) before and (160, 80) after moves every node by (-60, -30).
                LayoutUtils.moveNodes(context, context.nodes(),
                        anchorPoint.getX() - toSketchTmp.getX(), anchorPoint.getY() -
                        toSketchTmp.getY());
            }
        }
    }

    protected Point computeAnchorPoint( final LayoutContext context,
                                        final Node nodelist) {
        final Rectangle2D bounds = collectFixedBounds(context, nodelist);
        return rectanglePolicyPoint(bounds);
    }

    protected Point rectanglePolicyPoint( final Rectangle2D bounds) {
        // Negative size marks the empty case from collectFixedBounds. Zero width or height is
        // still accepted, as with a single fixed point.
        if (bounds == null || bounds.getWidth() < 0d
                || bounds.getHeight() < 0) {
            return null;
        }

        // determine anchor point
        final int policy = getPolicy();
        final Point point;
        switch (policy) {
            case POLICY_CENTER:
                point = new Point(bounds.getCenterX(), bounds.getCenterY());
                break;
            case POLICY_TOP_LEFT:
                point = new Point(bounds.getX(), bounds.getY());
                break;
            default:
                throw new IllegalArgumentException("Invalid policy: "
                        + policy);
        }
        // end of switch (policy)

        return point;
    }

    /**
     * Returns the bounds of the given nodes and, if fixed-only is set, of the
     * edges running between them. An empty node list yields a rectangle with
     * negative size.
     */
    protected Rectangle2D collectFixedBounds(final LayoutContext context, final Node nl) {
        Rectangle2D ret = null;

        // An empty list gives -1 by -1, which rectanglePolicyPoint turns into null.
        if (nl.isEmpty()) {
            ret = new Rectangle2D.Double(0, 0, -1, -1);
        } else {
            // gather the edges between fixed nodes
            final ArcList al = new ArcList();
            final ArcIterator ai;
            // Without fixed-only the edge list stays empty, so only the nodes are measured.
            if (isFixedOnly()) {
                final HashSet hnl = new HashSet(nl);
                final HashSet ha = new HashSet();
                for (ai = context.edges(); ai.ok(); ai.next()) {
                    final Edge edge = ai.edge();
                    // The set ha skips an edge already seen. An edge is kept only when both of its
                    // end nodes are fixed.
                    if (ha.add(edge)
                            && hnl.contains(edge.source())
                            && hnl.contains(edge.target())) {
                        // consider stationary arcs only!
                        al.add(edge);
                    }
                }
            }

            // calculate bounds respecting paths
            ret = LayoutUtils.getBoundingBox(context, nl.nodes(), al.edges(),
                    isUseNodeBounds());
        }

        return ret;
    }
}
