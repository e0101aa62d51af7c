package geometry;

import java.util.ArrayList;

/**
 * The nodes under a group node: one list for each child.
 */
public class ElementGroup extends ElementList {
    private final ArrayList children = new ArrayList();

    public int getChildCount() {
        return children.size();
    }

    public ElementList getChild(int i) {
        return (ElementList) children.get(i);
    }

    public void addChild(ElementList child) {
        children.add(child);
    }
}
