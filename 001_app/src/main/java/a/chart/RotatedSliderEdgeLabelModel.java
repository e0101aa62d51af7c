package a.chart;

/**
 * Edge label model whose labels slide along the edge (mode 0 on the edge, 1 on both sides, 2 on
 * one side), rotated with the edge.
 */
public class RotatedSliderEdgeLabelModel {
    private double angle;
    private boolean autoRotationEnabled = true;
    private boolean autoFlippingEnabled;
    private double distance;
    private boolean distanceRelativeToEdge = true;
    private byte mode;

    public RotatedSliderEdgeLabelModel(byte mode) {
        this.mode = mode;
    }

    public double getAngle() {
        return angle;
    }

    public boolean isAutoRotationEnabled() {
        return autoRotationEnabled;
    }

    public boolean isAutoFlippingEnabled() {
        return autoFlippingEnabled;
    }

    public double getDistance() {
        return distance;
    }

    public boolean getDistanceRelativeToEdge() {
        return distanceRelativeToEdge;
    }

    public byte getMode() {
        return mode;
    }

    /** A place on a segment: its index, the ratio along it, and the side. */
    public static class Parameter {
        private final int segment;
        private final double ratio;
        private final boolean invertingSign;

        public Parameter(int segment, double ratio, boolean invertingSign) {
            this.segment = segment;
            this.ratio = ratio;
            this.invertingSign = invertingSign;
        }

        public double getRatio() {
            return ratio;
        }

        public int getSegment() {
            return segment;
        }

        public boolean getInvertingSign() {
            return invertingSign;
        }
    }
}
