package app.layout.layered;

/**
 * Space an element takes in its layer, and the space kept free before and after it.
 */
public class NodeInfo
{
  private double size;
  private double before;
  private double after;

  public NodeInfo( double size, double before, double after )
  {
    this.size = size;
    this.before = before;
    this.after = after;
  }

  public NodeInfo copy()
  {
    return new NodeInfo( size, before, after );
  }

  public double getSize()
  {
    return size;
  }

  public void setSize( double size )
  {
    this.size = size;
  }

  public double getBefore()
  {
    return before;
  }

  public void setBefore( double before )
  {
    this.before = before;
  }

  public double getAfter()
  {
    return after;
  }

  public void setAfter( double after )
  {
    this.after = after;
  }
}
