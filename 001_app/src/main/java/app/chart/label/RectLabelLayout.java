/*
 * Stores a node label's position as an anchor point plus an up-vector kept in LabelBox. fromBounds
 * derives that from rotated label bounds, and placeLabel turns it back into a RotatedRect. Both
 * steps shift by the label height along the up-vector and by the margin's x and y, in opposite
 * directions, so the two calls invert each other.
 */
package app.chart.label;

import app.geom.Point;
import app.geom.RotatedRect;
import app.geom.Size;
import app.graph.CellList;

public class RectLabelLayout implements LabelModel {
    public static int state;

    /**
     * The two-argument LabelBox sets the up-vector to (0,-1).
     */
    public Object createDefaultPosition() {
        return new LabelBox(-20.0d, -20.0d);
    }

    /**
     * Example: label height 10, position (-20,-20), up (0,-1) and margin offset (0,0) give first
     * coordinates (-20,-10) and up (0,-1). fromBounds maps these back to (-20,-20).
     */
    public RotatedRect placeLabel(Size aLabelSize, NodeBox aLabelMargin, Object aAdditionalInfo) {
        LabelBox lPosition = (LabelBox) aAdditionalInfo;
        double lHeight = aLabelSize.getHeight();
        return new RotatedRect((lPosition.x - (lHeight * lPosition.width)) + aLabelMargin.getX(), (lPosition.y - (lHeight * lPosition.height)) + aLabelMargin.getY(), aLabelSize.getWidth(), lHeight, lPosition.width, lPosition.height);
    }

    /**
     * Returns one candidate, built from the model's present bounds and position.
     */
    public CellList createConnectors(NodeLabel aLabelModel, NodeBox aLabelMargin) {
        CellList lConnectors = new CellList();
        lConnectors.add(new LabelCandidate(aLabelModel.getBounds(), aLabelModel.getPosition(), aLabelModel, false));
        return lConnectors;
    }

    /**
     * In mode 0 invalid bounds throw IllegalArgumentException. Otherwise the bounds are used
     * unchecked.
     */
    public Object fromBounds(RotatedRect aLabelBounds, NodeBox aLabelMargin) {
        RotatedRect rotatedRect;
        if (LayoutContext.mode == 0) {
            if (LayoutUtils.isInvalid(aLabelBounds)) {
                throw new IllegalArgumentException(new StringBuffer().append("Invalid label bounds: ").append(aLabelBounds).toString());
            }
            rotatedRect = aLabelBounds;
        } else {
            rotatedRect = aLabelBounds;
        }
        double lWidth = rotatedRect.getUpX();
        double lHeight = aLabelBounds.getUpY();
        double lLength = aLabelBounds.getHeight();
        // The stored point is the anchor moved by the label height along the up-vector, minus the
        // margin offset.
        return new LabelBox(aLabelBounds.getAnchorX() + (lLength * lWidth) - aLabelMargin.getX(), aLabelBounds.getAnchorY() + (lLength * lHeight) - aLabelMargin.getY(), lWidth, lHeight);
    }

    /**
     * Width and height hold the up-vector's x and y components, not sizes.
     */
    public static class LabelBox {
        double height;
        double width;
        double x;
        double y;
        public static int state;

        LabelBox(double ax, double ay, double aWidth, double aHeight) {
            this.x = ax;
            this.y = ay;
            this.width = aWidth;
            this.height = aHeight;
        }

        public LabelBox(double ax, double ay) {
            this(ax, ay, 0.0d, -1.0d);
        }

        public LabelBox() {
            this(0.0d, 0.0d, 0.0d, -1.0d);
        }

        public Point getPoint() {
            return new Point(this.x, this.y);
        }

        public void setPoint(double ax, double ay) {
            this.x = ax;
            this.y = ay;
        }
    }
}
