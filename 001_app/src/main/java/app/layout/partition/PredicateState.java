package app.layout.partition;

/**
 * Data-provider keys of the partition layout.
 */
public final class PredicateState
{
  /** Edge to the data of its source end. */
  public static final Object SOURCE_KEY = "PredicateState.SOURCE_KEY";
  /** Edge to the data of its target end. */
  public static final Object TARGET_KEY = "PredicateState.TARGET_KEY";

  private PredicateState() {}
}
