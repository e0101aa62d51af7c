package app.numeric;

import java.util.Comparator;

/**
 * Geometric predicates over one kind of point.
 */
public abstract class PredicateBase {
  /** The order of the points the predicates work on. */
  public abstract Comparator comparator();
}
