package app.geometry.group;

import app.graph.Edge;
import app.graph.Vertex;
import geometry.Canvas;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Group hierarchy of a Canvas: group and folder nodes and the nodes under them. An edge to a node
 * inside a folder is drawn to the folder and kept as an inter-edge with its real ends.
 */
public class GroupNodeHelper {
    private final Canvas canvas;
    private final Map parents = new HashMap();
    private final Map children = new HashMap();
    private final Set groups = new HashSet();
    private final Set folders = new HashSet();
    private final Map interEdges = new HashMap();

    /** Gives the canvas a hierarchy. */
    public GroupNodeHelper(Canvas canvas) {
        this.canvas = canvas;
        canvas.setGroupNodeHelper(this);
    }

    /** The hierarchy of the canvas, or null when it has none. */
    public static GroupNodeHelper getInstance(Canvas canvas) {
        return canvas.getGroupNodeHelper();
    }

    public Vertex createGroupNode(Canvas g) {
        Vertex v = g.createDefaultNode();
        groups.add(v);
        return v;
    }

    public Vertex createFolderNode(Canvas g) {
        Vertex v = g.createDefaultNode();
        folders.add(v);
        return v;
    }

    public Vertex createChildGroupNode(Vertex parent) {
        Vertex v = createGroupNode(canvas);
        setParentNode(v, parent);
        return v;
    }

    public Vertex createChildFolderNode(Vertex parent) {
        Vertex v = createFolderNode(canvas);
        setParentNode(v, parent);
        return v;
    }

    public boolean isGroupNode(Vertex v) {
        return groups.contains(v);
    }

    public boolean isFolderNode(Vertex v) {
        return folders.contains(v);
    }

    public Vertex getParentNode(Vertex v) {
        return (Vertex) parents.get(v);
    }

    public void setParentNode(Vertex child, Vertex parent) {
        Vertex old = getParentNode(child);
        if (old != null) {
            getChildren(old).remove(child);
        }
        parents.put(child, parent);
        if (parent != null) {
            getChildren(parent).add(child);
        }
    }

    /** The direct children of a node, in the order they were added. */
    public Collection getChildren(Vertex v) {
        Collection list = (Collection) children.get(v);
        if (list == null) {
            list = new ArrayList();
            children.put(v, list);
        }
        return list;
    }

    /** An edge between s and t, drawn to the outermost folder that holds an end. */
    public Edge createEdge(Vertex s, Vertex t) {
        Vertex vs = visibleNode(s);
        Vertex vt = visibleNode(t);
        Edge e = canvas.createEdge(vs, vt);
        if (vs != s || vt != t) {
            interEdges.put(e, new InterEdgeData(s, t));
        }
        return e;
    }

    public boolean containsEdge(Edge e) {
        return interEdges.containsKey(e);
    }

    /** The real source of an inter-edge. */
    public Vertex getGroupNode(Edge e) {
        return getInterEdgeData(e).source;
    }

    /** The real target of an inter-edge. */
    public Vertex getPeerGroupNode(Edge e) {
        return getInterEdgeData(e).target;
    }

    public InterEdgeData getInterEdgeData(Edge e) {
        return (InterEdgeData) interEdges.get(e);
    }

    private Vertex visibleNode(Vertex v) {
        Vertex shown = v;
        for (Vertex p = getParentNode(v); p != null; p = getParentNode(p)) {
            if (folders.contains(p)) {
                shown = p;
            }
        }
        return shown;
    }

    /** The real ends of an inter-edge and data about them, such as the ports at the real ends. */
    public static class InterEdgeData {
        final Vertex source;
        final Vertex target;
        private final Map data = new HashMap();

        InterEdgeData(Vertex source, Vertex target) {
            this.source = source;
            this.target = target;
        }

        public Object getData(String key) {
            return data.get(key);
        }

        public void setData(String key, Object value) {
            data.put(key, value);
        }
    }
}
