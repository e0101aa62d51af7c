package app.layout.layered;

/**
 * Data-provider keys of the layered layout.
 */
public final class LayeredKeys
{
  /** Edge to its NodeInfo. */
  public static final Object NODE_INFO_KEY = "LayeredKeys.NODE_INFO_KEY";

  private LayeredKeys() {}
}
