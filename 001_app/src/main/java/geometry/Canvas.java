package geometry;

import app.chart.label.LayoutContext;
import app.graph.ArcIterator;
import app.graph.ArcList;
import java.util.HashSet;
import java.util.Set;

/**
 * Layout graph with drawing data: a selection of its nodes and edges.
 */
public class Canvas extends LayoutContext {
    private final Set selected = new HashSet();

    public Canvas() {
    }

    public boolean isSelected(Object element) {
        return selected.contains(element);
    }

    public void setSelected(Object element, boolean flag) {
        if (flag) {
            selected.add(element);
        } else {
            selected.remove(element);
        }
    }

    public ArcIterator selectedEdges() {
        ArcList list = new ArcList();
        for (ArcIterator it = edges(); it.ok(); it.next()) {
            if (selected.contains(it.edge())) {
                list.add(it.edge());
            }
        }
        return list.edges();
    }
}
