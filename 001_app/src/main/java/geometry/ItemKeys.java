package geometry;

import java.awt.geom.PathIterator;

/**
 * Receives the path of a drawing.
 */
public interface ItemKeys {
    void addPath(PathIterator path);
}
