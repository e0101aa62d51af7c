package app.layout.layered.core;

/**
 * A cell of a partition; cells nest, the whole graph being the outermost one.
 */
public class PartitionCell
{
  private final PartitionCell parent;

  public PartitionCell( PartitionCell parent )
  {
    this.parent = parent;
  }

  /** The enclosing cell, null for the outermost one. */
  public PartitionCell getParent()
  {
    return parent;
  }
}
