/*
 * Converts between a label's bounds and a polar position measured from a path's source end, and
 * back. Both directions build the same anchor point (source point shifted by the label margin's
 * centre) and the same base angle toward the target or first bend, with the branches chosen by the
 * shared static LayoutContext.mode and variant. createPlacement turns bounds into a PolarPoint of
 * radius, relative angle and rotation. placeLabel turns a PolarPoint into a rotated rectangle
 * centred at that radius and angle. createConnectors offers the model's current bounds and
 * position as a single candidate.
 */
package app.chart.label;

import app.geom.GeomUtil;
import app.geom.Point;
import app.geom.Rect;
import app.geom.RotatedRect;
import app.geom.Size;
import app.graph.CellList;

public class PolarLabelLayout implements PathLabelLayout {
    public static int state;

    /**
     * Used by placeLabel in mode 0 when no position is given: radius 20, theta 20 radians from the
     * base direction, no rotation.
     */
    public Object createDefaultPosition() {
        return new PolarPoint(20.0d, 20.0d, 0.0d);
    }

    /**
     * placeLabel given the returned PolarPoint rebuilds a rectangle with the same centre and
     * angle. Example: anchor (10,10), target (20,10) and label centre (10,20) give base angle 0,
     * theta π/2 and radius 10.
     */
    public Object createPlacement(RotatedRect aInitialLabelBounds, PathBuilder aAnchor, NodeBox aLabelMargin, NodeBox aTargetMargin) {
        int i = LayoutContext.mode;
        if (LayoutUtils.isInvalid(aInitialLabelBounds)) {
            throw new IllegalArgumentException(new StringBuffer().append("Invalid label bounds: ").append(aInitialLabelBounds).toString());
        }
        Point lAnchorEdgePoint = aAnchor.getSourcePoint();
        // With margin x=-5, y=-5, w=10, h=10, a source point of (10,10) stays at (10,10).
        Point lAnchorPoint = new Point(lAnchorEdgePoint.getX() + aLabelMargin.getX() + (aLabelMargin.getWidth() / 2.0d), lAnchorEdgePoint.getY() + aLabelMargin.getY() + (aLabelMargin.getHeight() / 2.0d));
        PathBuilder labelDirection;
        Point lTargetPoint;
        // In mode 0 a straight path points at the target (shifted by its margin centre), and a
        // path with bends points at its first bend. A nonzero variant also uses getBend(0) on a
        // straight path.
        if (i == 0) {
            labelDirection = aAnchor;
            if (labelDirection.getBendCount() == 0) {
                Point targetEdgePoint = aAnchor.getTargetPoint();
                lTargetPoint = new Point(targetEdgePoint.getX() + aTargetMargin.getX() + (aTargetMargin.getWidth() / 2.0d), targetEdgePoint.getY() + aTargetMargin.getY() + (aTargetMargin.getHeight() / 2.0d));
                if (LayoutContext.variant != 0) {
                    lTargetPoint = labelDirection.getBend(0);
                }
            } else {
                lTargetPoint = labelDirection.getBend(0);
            }
        } else {
            lTargetPoint = aAnchor.getBend(0);
        }
        double lBaseAngle = angleBetween(lAnchorPoint, lTargetPoint);
        Rect lBounds = aInitialLabelBounds.getBounds();
        // center of the given label bounds
        Point lCenter = new Point(lBounds.getX() + (lBounds.getWidth() / 2.0d), lBounds.getY() + (lBounds.getHeight() / 2.0d));
        // Theta is relative to the path direction, so the label turns with the path. As a
        // difference of two atan2 values it can lie anywhere in (-2π, 2π).
        double lTheta = angleBetween(lAnchorPoint, lCenter) - lBaseAngle;
        double lDeltaX = lCenter.getX() - lAnchorPoint.getX();
        double lDeltaY = lCenter.getY() - lAnchorPoint.getY();
        double lRadius;
        if (i == 0) {
            lRadius = Math.sqrt((lDeltaX * lDeltaX) + (lDeltaY * lDeltaY));
        } else {
            lRadius = Math.sqrt(lDeltaX);
        }
        // The rotation of the bounds becomes the offset, which placeLabel reapplies through
        // setAngle.
        return createPolarPoint(lRadius, lTheta, aInitialLabelBounds.getAngle());
    }

    private Object createPolarPoint(double aRadius, double aTheta, double aOffset) {
        return new PolarPoint(aRadius, aTheta, aOffset);
    }

    /**
     * In mode 0 this returns the direction from the first point to the second in radians, within
     * (-π, π].
     */
    private double angleBetween(Point aPoint1, Point aPoint2) {
        double lDeltaX = aPoint2.getX() - aPoint1.getX();
        double lDeltaY = aPoint2.getY() - aPoint1.getY();
        if (LayoutContext.mode != 0) {
            return Math.atan2(lDeltaX, 0.0d);
        }
        // coinciding points have no direction
        if (lDeltaX == 0.0d && lDeltaY == 0.0d) {
            return 0.0d;
        }
        return Math.atan2(lDeltaY, lDeltaX);
    }

    /**
     * Inverse of createPlacement: rotates theta back into world space and centres the label
     * at the given radius from the anchor. With a null position it uses the default of radius 20
     * and theta 20.
     */
    public RotatedRect placeLabel(Size aLabelSize, PathBuilder aAnchor, NodeBox aLabelMargin, NodeBox aTargetMargin, Object aAdditionalInfo) {
        int i = LayoutContext.mode;
        Point lAnchorEdgePoint = aAnchor.getSourcePoint();
        Point lAnchorPoint = new Point(lAnchorEdgePoint.getX() + aLabelMargin.getX() + (aLabelMargin.getWidth() / 2.0d), lAnchorEdgePoint.getY() + aLabelMargin.getY() + (aLabelMargin.getHeight() / 2.0d));
        PathBuilder labelDirection;
        Point lTargetPoint;
        if (i == 0) {
            labelDirection = aAnchor;
            if (labelDirection.getBendCount() == 0) {
                Point targetEdgePoint = aAnchor.getTargetPoint();
                lTargetPoint = new Point(targetEdgePoint.getX() + aTargetMargin.getX() + (aTargetMargin.getWidth() / 2.0d), targetEdgePoint.getY() + aTargetMargin.getY() + (aTargetMargin.getHeight() / 2.0d));
                if (LayoutContext.variant != 0) {
                    lTargetPoint = labelDirection.getBend(0);
                }
            } else {
                lTargetPoint = labelDirection.getBend(0);
            }
        } else {
            lTargetPoint = aAnchor.getBend(0);
        }
        // This must match the base angle in createPlacement, or a stored theta would not map back
        // to the same spot.
        double lBaseAngle = angleBetween(lAnchorPoint, lTargetPoint);
        if (i == 0) {
            if (aAdditionalInfo == null) {
                aAdditionalInfo = createDefaultPosition();
            }
        }
        // Outside mode 0 a null position is not replaced, so callers must then pass a PolarPoint.
        PolarPoint lPolarPos = (PolarPoint) aAdditionalInfo;
        double lWorldTheta = lBaseAngle + lPolarPos.theta;
        double lCos = Math.cos(lWorldTheta);
        double lSin = Math.sin(lWorldTheta);
        RotatedRect lResult = new RotatedRect(0.0d, 0.0d, aLabelSize.getWidth(), aLabelSize.getHeight());
        // The angle is set before the bounds are read, so the half-extents below are taken from
        // the rotated rectangle.
        lResult.setAngle(lPolarPos.getOffset());
        Rect lLabelBounds = lResult.getBounds();
        // The half-extents subtracted here are added back on the next line, so the centre lands at
        // anchor + radius·(cos, sin). Example: anchor (10,10), world theta π/2 and radius 10 give
        // centre (10,20).
        Point lTopLeft = new Point((lAnchorPoint.getX() + (lCos * lPolarPos.radius)) - (lLabelBounds.getWidth() / 2.0d), (lAnchorPoint.getY() + (lSin * lPolarPos.radius)) - (lLabelBounds.getHeight() / 2.0d));
        lResult.setCenter(lTopLeft.x + (lLabelBounds.getWidth() * 0.5d), lTopLeft.y + (lLabelBounds.getHeight() * 0.5d));
        return lResult;
    }

    /**
     * Returns one candidate, built from the model's present bounds and position.
     */
    public CellList createConnectors(EdgeLabelBox aLabelModel, PathBuilder aAnchor, NodeBox aLabelMargin, NodeBox aTargetMargin) {
        CellList lConnectors = new CellList();
        lConnectors.add(new LabelCandidate(aLabelModel.getBounds(), aLabelModel.getPosition(), aLabelModel, false));
        return lConnectors;
    }

    /**
     * Radius is a distance from the anchor, theta is an angle in radians relative to the base
     * direction, and offset is the label's own rotation.
     */
    public static class PolarPoint {
        public static boolean reversed;
        double offset;
        double radius;
        double theta;

        /**
         * The default radius here is 50, while the layout's createDefaultPosition uses 20.
         */
        public PolarPoint() {
            this(50.0d, 0.0d, 0.0d);
        }

        public PolarPoint(double aRadius, double aTheta) {
            this(aRadius, aTheta, 0.0d);
        }

        public PolarPoint(double aRadius, double aTheta, double aOffset) {
            this.radius = aRadius;
            this.theta = aTheta;
            this.offset = aOffset;
        }

        public double getOffset() {
            return this.offset;
        }

        public void setOffset(double lOffset) {
            this.offset = lOffset;
        }

        /**
         * Packs radius as x and theta as y; no Cartesian conversion is done.
         */
        public Point toPoint() {
            return new Point(this.radius, this.theta);
        }

        public void setRadiusTheta(double aRadius, double aTheta) {
            this.radius = aRadius;
            this.theta = aTheta;
        }

        /**
         * Theta is stored in radians and printed in degrees.
         */
        public String toString() {
            return new StringBuffer().append(getClass()).append(" radius=").append(this.radius).append("  theta(deg)=").append(GeomUtil.toDegrees(this.theta)).toString();
        }
    }
}
