package geometry;

/**
 * Place of a port: its offset from the center of its node.
 */
public class PortGeometry extends EndpointAnchor {
    public PortGeometry(double dx, double dy) {
        super(dx, dy);
    }

    public PortLocationModel getLocationModel() {
        return PortLocationModel.FREE;
    }
}
