package a.chart;

/**
 * Preferred placement of an edge label: where along the edge (placement 1 source, 2 target,
 * 4 center, 0 anywhere), on which side (8 on the edge, 16 left, 32 right, 0 anywhere) and at which
 * angle.
 */
public class PreferredPlacementDescriptor {
    private byte placement;
    private byte side;
    private byte sideReference = 1;
    private double angle;
    private byte angleReference = 1;
    private byte angleRotation = 1;
    private byte angleOffset = 1;
    private double distance = -1;
    private boolean frozen;

    public byte getPlacement() {
        return placement;
    }

    public void setPlacement(byte placement) {
        this.placement = placement;
    }

    public byte getSide() {
        return side;
    }

    public void setSide(byte side) {
        this.side = side;
    }

    public byte getSideReference() {
        return sideReference;
    }

    public void setSideReference(byte sideReference) {
        this.sideReference = sideReference;
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public byte getAngleReference() {
        return angleReference;
    }

    public void setAngleReference(byte angleReference) {
        this.angleReference = angleReference;
    }

    public byte getAngleRotation() {
        return angleRotation;
    }

    public void setAngleRotation(byte angleRotation) {
        this.angleRotation = angleRotation;
    }

    public byte getAngleOffset() {
        return angleOffset;
    }

    public void setAngleOffset(byte angleOffset) {
        this.angleOffset = angleOffset;
    }

    /** Distance from the edge; -1 lets the label model decide. */
    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }
}
