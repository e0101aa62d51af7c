/*
 * Stores general layered-layout settings, each written by its own setter and left at the Java
 * default, false or zero, until set.
 */
package app.layout.layered.support;

/**
 * General options of a layered layout.
 */
public class LayoutOptions
{
  /** Node to its layout data. */
  public static final Object NODE_DATA_KEY = "LayoutOptions.NODE_DATA_KEY";

  private boolean fixedLabels;
  private int spacing;
  /**
   * side and position are shorts, so int values must be cast when passed in.
   */
  private short side;
  private short position;
  private int priority;
  private boolean active;

  public void setFixedLabels( boolean fixedLabels )
  {
    this.fixedLabels = fixedLabels;
  }

  public void setSpacing( int spacing )
  {
    this.spacing = spacing;
  }

  public void setSide( short side )
  {
    this.side = side;
  }

  public void setPosition( short position )
  {
    this.position = position;
  }

  public void setPriority( int priority )
  {
    this.priority = priority;
  }

  public void setActive( boolean active )
  {
    this.active = active;
  }
}
