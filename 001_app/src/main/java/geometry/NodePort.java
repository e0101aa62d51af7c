package geometry;

import app.graph.ArcIterator;
import app.graph.ArcList;
import app.graph.Edge;
import app.io.graphml.PortSearchResult;
import java.util.HashSet;
import java.util.Set;

/**
 * A port of a node: its place on the node, its configuration and selection, user data, and the
 * edge ends bound to it.
 */
public class NodePort implements PortSearchResult {
    public static final String DEFAULT_CONFIGURATION = "default";

    private static final Set configurations = new HashSet();

    static {
        configurations.add(DEFAULT_CONFIGURATION);
    }

    private NodeDrawing config;
    private PortGeometry geometry = new PortGeometry(0, 0);
    private String configuration = DEFAULT_CONFIGURATION;
    private boolean selected;
    private Object userData;

    public NodePort() {
    }

    /** Makes a configuration name known to all ports. */
    public static void addConfiguration(String name) {
        configurations.add(name);
    }

    public static PortSearchResult sourceResult(BaseEdge edge) {
        return edge == null ? null : edge.getSourcePort();
    }

    public static PortSearchResult targetResult(BaseEdge edge) {
        return edge == null ? null : edge.getTargetPort();
    }

    /** The drawing of the node this port is on. */
    public NodeDrawing getConfig() {
        return config;
    }

    void setConfig(NodeDrawing config) {
        this.config = config;
    }

    public PortGeometry getGeometry() {
        return geometry;
    }

    public void setGeometry(PortGeometry geometry) {
        this.geometry = geometry;
    }

    public String getConfiguration() {
        return configuration;
    }

    /** Throws IllegalArgumentException for a name that is not known. */
    public void setConfiguration(String name) {
        if (!configurations.contains(name)) {
            throw new IllegalArgumentException("Unknown configuration " + name);
        }
        configuration = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /** The edges with an end bound to this port. */
    public ArcIterator getEdges() {
        ArcList list = new ArcList();
        if (config != null && config.getVertex() != null) {
            Canvas canvas = config.getCanvas();
            for (ArcIterator it = config.getVertex().edges(); it.ok(); it.next()) {
                BaseEdge drawing = canvas.getBaseEdge(it.edge());
                if (drawing != null && (drawing.getSourcePort() == this || drawing.getTargetPort() == this)
                    && !list.contains(it.edge())) {
                    list.add(it.edge());
                }
            }
        }
        return list.edges();
    }
}
