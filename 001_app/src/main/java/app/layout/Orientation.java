package app.layout;

/**
 * Direction in which the layers of a layered layout follow each other.
 */
public class Orientation
{
  /** Data-provider key: graph to its Orientation. */
  public static final Object KEY = "PARTITION_ORIENTATION_DPKEY";

  public static final Orientation TOP_TO_BOTTOM = new Orientation( false );
  public static final Orientation LEFT_TO_RIGHT = new Orientation( true );

  private final boolean horizontal;

  private Orientation( boolean horizontal )
  {
    this.horizontal = horizontal;
  }

  /** True when the layers follow each other from left to right. */
  public boolean isHorizontal()
  {
    return horizontal;
  }
}
