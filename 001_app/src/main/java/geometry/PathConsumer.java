package geometry;

import java.awt.geom.PathIterator;

/**
 * Receives the path of a drawing.
 */
public interface PathConsumer {
    void addPath(PathIterator path);
}
