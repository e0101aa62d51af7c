package a.f.tree;

import java.util.Comparator;

/**
 * Placement policy of a tree layout.
 */
public interface LayoutOption {
    /** The order of a node's children, as a comparator of their in-edges. */
    Comparator getComparator();
}
