/*
 * Keeps the defaults for new labels (angle, distance from the edge, and the auto-rotation and
 * auto-flipping flags) and, in Parameter, one label's place: segment index, ratio along that
 * segment, distance, whether the distance is measured to the label's center, position code and
 * angle. The shown code only stores and returns these values; none is checked or interpreted here.
 */
package geometry;

/**
 * Edge label model that places a label anywhere: on a segment at a ratio, at a distance, on the
 * center line (position 0) or to its right (1) or left (2).
 */
public class SmartEdgeLabelModel {
    private double defaultAngle;
    /**
     * Starts at 10, while the angle starts at 0 and both flags start off.
     */
    private double defaultDistance = 10;
    private boolean autoRotationEnabled;
    private boolean autoFlippingEnabled;

    public double getDefaultAngle() {
        return defaultAngle;
    }

    public void setDefaultAngle(double defaultAngle) {
        this.defaultAngle = defaultAngle;
    }

    public double getDefaultDistance() {
        return defaultDistance;
    }

    public void setDefaultDistance(double defaultDistance) {
        this.defaultDistance = defaultDistance;
    }

    public boolean isAutoRotationEnabled() {
        return autoRotationEnabled;
    }

    public void setAutoRotationEnabled(boolean autoRotationEnabled) {
        this.autoRotationEnabled = autoRotationEnabled;
    }

    public boolean isAutoFlippingEnabled() {
        return autoFlippingEnabled;
    }

    public void setAutoFlippingEnabled(boolean autoFlippingEnabled) {
        this.autoFlippingEnabled = autoFlippingEnabled;
    }

    /** A label's place in this model. */
    public static class Parameter {
        /**
         * All fields are final, so a changed place needs a new Parameter.
         */
        private final int segment;
        private final double ratio;
        private final double distance;
        private final boolean distanceToCenter;
        private final byte position;
        private final double angle;

        public Parameter(int segment, double ratio, double distance, boolean distanceToCenter, byte position, double angle) {
            this.segment = segment;
            this.ratio = ratio;
            this.distance = distance;
            this.distanceToCenter = distanceToCenter;
            this.position = position;
            this.angle = angle;
        }

        public int getSegment() {
            return segment;
        }

        public double getRatio() {
            return ratio;
        }

        public double getDistance() {
            return distance;
        }

        public boolean getDistanceToCenter() {
            return distanceToCenter;
        }

        public byte getPosition() {
            return position;
        }

        public double getAngle() {
            return angle;
        }
    }
}
