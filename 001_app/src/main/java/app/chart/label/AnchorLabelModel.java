/*
 * Computes label positions around or inside a rectangular node box. Each position is named by a
 * single-bit anchor flag, and that flag's Integer also serves as the position key. The anchor mask
 * set at construction limits which of the seventeen anchors apply. createCandidates walks
 * ANCHOR_VALUES, skips anchors outside the mask and has computeLabelPlacement place each remaining
 * one. getBestPlacement builds those candidates from given label bounds and lets CandidateSelector
 * choose, falling back to getDefaultPositionKey when the mask selects none.
 */
package app.chart.label;

import app.geom.Point;
import app.geom.Rect;
import app.geom.RotatedRect;
import app.geom.Size;
import app.graph.CellList;

public class AnchorLabelModel implements LabelModel {
    /**
     * Every anchor is a distinct power of two, so a mask can hold any set of them; the eight outer
     * anchors fill the low byte, and center plus the inside anchors use bits 0x100 through
     * 0x10000.
     */
    public static final int ANCHOR_NORTH = 0x1;
    public static final int ANCHOR_SOUTH = 0x2;
    public static final int ANCHOR_EAST = 0x4;
    public static final int ANCHOR_WEST = 0x8;

    public static final int ANCHOR_NORTH_EAST = 0x10;
    public static final int ANCHOR_NORTH_WEST = 0x20;
    public static final int ANCHOR_SOUTH_EAST = 0x40;
    public static final int ANCHOR_SOUTH_WEST = 0x80;

    public static final int ANCHOR_CENTER = 0x100;

    public static final int ANCHOR_INSIDE_NORTH = 0x200;
    public static final int ANCHOR_INSIDE_SOUTH = 0x400;
    public static final int ANCHOR_INSIDE_EAST = 0x800;
    public static final int ANCHOR_INSIDE_WEST = 0x1000;

    public static final int ANCHOR_INSIDE_NORTH_EAST = 0x2000;
    public static final int ANCHOR_INSIDE_NORTH_WEST = 0x4000;
    public static final int ANCHOR_INSIDE_SOUTH_EAST = 0x8000;
    public static final int ANCHOR_INSIDE_SOUTH_WEST = 0x10000;

    public static final int ANCHOR_NORTH_SOUTH_MASK = ANCHOR_NORTH | ANCHOR_SOUTH;
    /**
     * Covers bits 0x100 through 0x10000, which are center and the eight inside anchors but none of
     * the eight outer anchors, so a model built with the no-argument constructor offers only
     * positions on or inside the node.
     */
    public static final int ANCHOR_ALL_MASK = 0x1FF00;
    public static final int ANCHOR_HORIZONTAL_MASK = ANCHOR_WEST | ANCHOR_SOUTH |
                                                     ANCHOR_NORTH | ANCHOR_EAST;
    public static final int ANCHOR_VERTICAL_MASK = ANCHOR_SOUTH_WEST | ANCHOR_SOUTH_EAST |
                                                   ANCHOR_NORTH_WEST | ANCHOR_NORTH_EAST;
    /**
     * Together these eight outer anchors equal 0xFF.
     */
    public static final int ANCHOR_BYTE_MASK = ANCHOR_SOUTH_WEST | ANCHOR_SOUTH | ANCHOR_EAST | ANCHOR_WEST |
                                               ANCHOR_NORTH_EAST | ANCHOR_NORTH_WEST | ANCHOR_SOUTH_EAST |
                                               ANCHOR_NORTH;
    /**
     * Candidates are produced in this order, and these Integer objects are the keys that
     * candidates carry and getBestPlacement returns.
     */
    static final Integer[] ANCHOR_VALUES = new Integer[]{
        new Integer(ANCHOR_NORTH), new Integer(ANCHOR_SOUTH), new Integer(ANCHOR_EAST), new Integer(ANCHOR_WEST),
        new Integer(ANCHOR_NORTH_EAST), new Integer(ANCHOR_NORTH_WEST), new Integer(ANCHOR_SOUTH_EAST),
        new Integer(ANCHOR_SOUTH_WEST), new Integer(ANCHOR_CENTER),
        new Integer(ANCHOR_INSIDE_NORTH), new Integer(ANCHOR_INSIDE_SOUTH), new Integer(ANCHOR_INSIDE_EAST),
        new Integer(ANCHOR_INSIDE_WEST), new Integer(ANCHOR_INSIDE_NORTH_EAST), new Integer(ANCHOR_INSIDE_NORTH_WEST),
        new Integer(ANCHOR_INSIDE_SOUTH_EAST), new Integer(ANCHOR_INSIDE_SOUTH_WEST)
    };
    /**
     * isApplicable compares keys by their int value, not identity, so an equal Integer built
     * elsewhere is treated the same as these.
     */
    private static final Object CENTER_KEY = new Integer(ANCHOR_CENTER);
    private static final Object EAST_KEY = new Integer(ANCHOR_EAST);
    private static final Object NORTH_KEY = new Integer(ANCHOR_NORTH);
    private static final Object WEST_KEY = new Integer(ANCHOR_WEST);
    /**
     * The gap in model units between the label and the node edge; unlike the mask it can change
     * after construction, and each placement reads the current value.
     */
    private double offset;
    private final int anchorMask;

    public static int instanceCount = 0;

    public AnchorLabelModel() {
        // Uses the default gap of 4.0.
        this(AnchorLabelModel.ANCHOR_ALL_MASK, 4.0d);
    }

    public AnchorLabelModel( final int anchorMask) {
        this(anchorMask, 4.0d);
    }

    public AnchorLabelModel(final int anchorMask, final double offset) {
        this.offset = offset;
        this.anchorMask = anchorMask;
    }

    public int getAnchorMask() {
        return anchorMask;
    }

    public double getOffset() {
        return offset;
    }

    public void setOffset(final double offset) {
        this.offset = offset;
    }

    /**
     * Checks center, east, north and west in that priority, so a mask of ANCHOR_NORTH |
     * ANCHOR_WEST yields NORTH_KEY. A mask holding none of these four bits, such as inside anchors
     * only, still yields CENTER_KEY even though center is then not applicable.
     */
    public Object getDefaultPositionKey() {
        if ((anchorMask & ANCHOR_CENTER) != 0) {
            return CENTER_KEY;
        } else if ((anchorMask & AnchorLabelModel.ANCHOR_EAST) != 0) {
            return EAST_KEY;
        } else if ((anchorMask & ANCHOR_NORTH) != 0) {
            return AnchorLabelModel.NORTH_KEY;
        } else if ((anchorMask & AnchorLabelModel.ANCHOR_WEST) != 0) {
            return WEST_KEY;
        }

        return CENTER_KEY;
    }

    /**
     * Any overlapping bit is enough, so a combined key 0x3 is applicable to a mask holding only
     * ANCHOR_SOUTH. Null and non-Integer keys return false.
     */
    public boolean isApplicable( final Object key) {
        if (key instanceof Integer) {
            final int anchor = ((Integer) key).intValue();
            return (anchorMask & anchor) != 0;
        } else {
            return false;
        }
    }

    /**
     * The key is cast straight to Integer, so a non-Integer key throws ClassCastException; an int
     * matching no single anchor leaves NaN coordinates.
     */
    public RotatedRect getPlacement( final Size size,  final NodeBox nodeBox,
            final Object key) {
        // the key identifies the anchor and anchors use the same values for keys
        return computeLabelPlacement(size, nodeBox, ((Integer) key).intValue());
    }

    public CellList createCandidates( final NodeLabel context,
            final NodeBox nodeBox) {
        final CellList candidates = new CellList();
        // Only the width and height of these bounds matter, because computeLabelPlacement reads
        // nothing else from its size argument.
        final Rect preferredPlacementBounds = context.getBounds().getBounds();
        for (int i = 0; i < ANCHOR_VALUES.length; i++) {
            final int anchor = ANCHOR_VALUES[i].intValue();
            if ((anchorMask & anchor) != 0) {
                // anchors inside the node are to be considered preferred
                final boolean preferred;
                // Center and the eight inside anchors are marked preferred, and the eight outer
                // anchors are not.
                switch (anchor) {
                    case ANCHOR_CENTER:
                    case ANCHOR_INSIDE_EAST:
                    case ANCHOR_INSIDE_NORTH:
                    case ANCHOR_INSIDE_NORTH_EAST:
                    case ANCHOR_INSIDE_NORTH_WEST:
                    case ANCHOR_INSIDE_SOUTH:
                    case ANCHOR_INSIDE_SOUTH_EAST:
                    case ANCHOR_INSIDE_SOUTH_WEST:
                    case ANCHOR_INSIDE_WEST:
                        preferred = true;
                        break;
                    default:
                        preferred = false;
                }
                final RotatedRect labelPlacement = computeLabelPlacement(
                        preferredPlacementBounds, nodeBox, ANCHOR_VALUES[i].intValue());
                // The shared Integer from ANCHOR_VALUES is stored as the candidate parameter, and
                // getBestPlacement hands it back as the chosen key.
                candidates.add(new LabelCandidate(labelPlacement, ANCHOR_VALUES[i],
                        context, preferred));
            }
        }

        return candidates;
    }

    protected RotatedRect computeLabelPlacement(final Size labelSize,
            final NodeBox nodeBox, final int anchor) {
        // Coordinates stay NaN when the anchor matches no case, such as a combined mask like 0x3.
        double labelX = Double.NaN;
        double labelY = Double.NaN;

        switch (anchor) {
            case ANCHOR_CENTER:
                // For example, with getX()=10, getWidth()=100, getY()=20, getHeight()=40 and a
                // label whose getWidth()=30 and getHeight()=10, this gives x = 10 + 70/2 = 45 and
                // y = 20 + 30/2 = 35.
                labelX = nodeBox.getX() + (nodeBox.getWidth() - labelSize.getWidth()) / 2;
                labelY = nodeBox.getY() + (nodeBox.getHeight() - labelSize.getHeight()) / 2;
                break;
            case ANCHOR_EAST:
                // With getX()=10, getWidth()=100 and offset 4, the label starts at x = 114, four
                // units right of the node.
                labelX = nodeBox.getX() + nodeBox.getWidth() + getOffset();
                labelY = nodeBox.getY() + (nodeBox.getHeight() - labelSize.getHeight()) / 2;
                break;
            case ANCHOR_NORTH:
                labelX = nodeBox.getX() + (nodeBox.getWidth() - labelSize.getWidth()) / 2;
                labelY = nodeBox.getY() - labelSize.getHeight() - getOffset();
                break;
            case ANCHOR_NORTH_EAST:
                labelX = nodeBox.getX() + nodeBox.getWidth() + getOffset();
                // Corner anchors apply the offset only horizontally. With getY()=20 and label
                // height 10, y = 10, so the label's bottom lies on the node's top edge.
                labelY = nodeBox.getY() - labelSize.getHeight();
                break;
            case ANCHOR_NORTH_WEST:
                labelX = nodeBox.getX() - labelSize.getWidth() - getOffset();
                labelY = nodeBox.getY() - labelSize.getHeight();
                break;
            case ANCHOR_SOUTH:
                labelX = nodeBox.getX() + (nodeBox.getWidth() - labelSize.getWidth()) / 2;
                labelY = nodeBox.getY() + nodeBox.getHeight() + getOffset();
                break;
            case ANCHOR_SOUTH_EAST:
                labelX = nodeBox.getX() + nodeBox.getWidth() + getOffset();
                labelY = nodeBox.getY() + nodeBox.getHeight();
                break;
            case ANCHOR_SOUTH_WEST:
                labelX = nodeBox.getX() - labelSize.getWidth() - getOffset();
                labelY = nodeBox.getY() + nodeBox.getHeight();
                break;
            case ANCHOR_WEST:
                labelX = nodeBox.getX() - labelSize.getWidth() - getOffset();
                labelY = nodeBox.getY() + (nodeBox.getHeight() - labelSize.getHeight()) / 2;
                break;

            // anchor points inside the node
            case ANCHOR_INSIDE_EAST:
                // With getX()=10, getWidth()=100, label width 30 and offset 4, x = 10 + 70 - 4 =
                // 76. The label's right edge is then at 106, four units inside the node's right
                // edge at 110.
                labelX = nodeBox.getX() + (nodeBox.getWidth() - labelSize.getWidth()) - getOffset();
                labelY = nodeBox.getY() + (nodeBox.getHeight() - labelSize.getHeight()) / 2;
                break;
            case ANCHOR_INSIDE_NORTH:
                labelX = nodeBox.getX() + (nodeBox.getWidth() - labelSize.getWidth()) / 2;
                labelY = nodeBox.getY() + getOffset();
                break;
            case ANCHOR_INSIDE_NORTH_EAST:
                labelX = nodeBox.getX() + (nodeBox.getWidth() - labelSize.getWidth()) - getOffset();
                labelY = nodeBox.getY() + getOffset();
                break;
            case ANCHOR_INSIDE_NORTH_WEST:
                labelX = nodeBox.getX() + getOffset();
                labelY = nodeBox.getY() + getOffset();
                break;
            case ANCHOR_INSIDE_SOUTH:
                labelX = nodeBox.getX() + (nodeBox.getWidth() - labelSize.getWidth()) / 2;
                labelY = nodeBox.getY() + (nodeBox.getHeight() - labelSize.getHeight()) - getOffset();
                break;
            case ANCHOR_INSIDE_SOUTH_EAST:
                labelX = nodeBox.getX() + (nodeBox.getWidth() - labelSize.getWidth()) - getOffset();
                labelY = nodeBox.getY() + (nodeBox.getHeight() - labelSize.getHeight()) - getOffset();
                break;
            case ANCHOR_INSIDE_SOUTH_WEST:
                labelX = nodeBox.getX() + getOffset();
                labelY = nodeBox.getY() + (nodeBox.getHeight() - labelSize.getHeight()) - getOffset();
                break;
            case ANCHOR_INSIDE_WEST:
                labelX = nodeBox.getX() + getOffset();
                labelY = nodeBox.getY() + (nodeBox.getHeight() - labelSize.getHeight()) / 2;
                break;
        }

        // The computed y is the label's top, because the north case subtracts the label height to
        // sit above the node. Adding the height passes the bottom-left corner instead, so the
        // center example's (45, 35) becomes (45, 45).
        return new RotatedRect(new Point(labelX, labelY + labelSize.getHeight()),
                labelSize);
    }

    public Object getBestPlacement( final RotatedRect rect,  final NodeBox nodeBox) {
        // Bounds that LayoutUtils reports as invalid are rejected with IllegalArgumentException,
        // not mapped to a default key.
        if (!LayoutUtils.isInvalid(rect)) {
            // collect the candidates for a placement context holding the given bounds
            final BoxNodeLabel spec = new BoxNodeLabel();
            // The rect supplies the label size used for every candidate, and its bounds are also
            // the reference CandidateSelector compares candidates against.
            spec.setBounds(rect);
            final CellList candidates = createCandidates(spec, nodeBox);

            // Empty only when the mask shares no bit with the seventeen anchors, for example a
            // mask of 0.
            if (!candidates.isEmpty()) {
                // pick the best label placement candidate
                return CandidateSelector.findBest(candidates,
                        rect.getBounds()).getParameter();
            } else {
                // return the model's default placement
                return getDefaultPositionKey();
            }
        } else {
            throw new IllegalArgumentException("Invalid label bounds: " + rect);
        }
    }
}
