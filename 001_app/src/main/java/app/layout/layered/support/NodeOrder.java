package app.layout.layered.support;

import java.util.Comparator;

/**
 * Order of the nodes within a layer.
 */
public interface NodeOrder extends Comparator
{
}
