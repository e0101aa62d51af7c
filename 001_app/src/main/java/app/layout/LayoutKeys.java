package app.layout;

/**
 * Data-provider keys shared by the layouters.
 */
public final class LayoutKeys
{
  /** Graph to extra layout data; its presence is passed on to the layered layouter. */
  public static final Object EXTRA_KEY = "LayoutKeys.EXTRA_KEY";

  private LayoutKeys() {}
}
