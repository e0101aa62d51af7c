package geometry;

import java.util.ArrayList;

/**
 * The nodes of one level under a node.
 */
public class ElementList extends ArrayList {
}
