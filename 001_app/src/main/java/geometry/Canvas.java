package geometry;

import app.chart.label.LayoutContext;
import app.graph.ArcIterator;
import app.graph.ArcList;
import app.reflect.AbstractValueAccessor;
import app.reflect.MapUtil;

/**
 * A drawing: the layout graph with the selection of its nodes and edges.
 */
public class Canvas extends LayoutContext {
    private final AbstractValueAccessor selection = MapUtil.createIdentityMap();

    public Canvas() {
    }

    public void setSelected(Object element, boolean selected) {
        selection.setBool(element, selected);
    }

    public boolean isSelected(Object element) {
        return selection.getBool(element);
    }

    /** The selected edges, in edge order. */
    public ArcIterator selectedEdges() {
        ArcList list = new ArcList();
        for (ArcIterator c = edges(); c.ok(); c.next()) {
            if (isSelected(c.edge()))
                list.add(c.edge());
        }
        return list.edges();
    }
}
