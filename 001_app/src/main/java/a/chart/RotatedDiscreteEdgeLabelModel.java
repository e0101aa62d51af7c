/*
 * Read-only settings of a discrete edge label model that turns its labels with the edge, fixed by
 * the field initializers, since the class has no setters; Parameter holds one chosen candidate
 * position.
 */
package a.chart;

/**
 * Edge label model with fixed candidate positions (one bit each: 1 shead to 256 tcenter),
 * rotated with the edge.
 */
public class RotatedDiscreteEdgeLabelModel {
    private double angle;
    private boolean autoRotationEnabled = true;
    private boolean autoFlippingEnabled;
    /**
     * 511 is 2^9 - 1, so all nine candidate bits from 1 up to 256 are set and every position is
     * allowed by default.
     */
    private int candidateMask = 511;
    private double distance = 2;
    private boolean positionRelativeToSegment;

    public double getAngle() {
        return angle;
    }

    public boolean isAutoRotationEnabled() {
        return autoRotationEnabled;
    }

    public boolean isAutoFlippingEnabled() {
        return autoFlippingEnabled;
    }

    public int getCandidateMask() {
        return candidateMask;
    }

    public double getDistance() {
        return distance;
    }

    public boolean isPositionRelativeToSegment() {
        return positionRelativeToSegment;
    }

    /** One candidate position. */
    public static class Parameter {
        private final int position;

        public Parameter(int position) {
            // Stored as given; nothing checks that it is a single bit or lies inside the mask.
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }
}
