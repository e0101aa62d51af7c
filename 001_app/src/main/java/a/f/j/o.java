package a.f.j;

import app.flow.core.NodeRecord;

/**
 * Cursor over the faces of a ResidualGraph.
 */
public class o
{
  private final Object[] records;
  private int position;

  public o( Object[] records )
  {
    this.records = records;
  }

  /** True while the cursor is on a face. */
  public boolean e()
  {
    return position < records.length;
  }

  /** The current face. */
  public NodeRecord a()
  {
    return (NodeRecord) records[position];
  }

  /** Moves to the next face. */
  public void f()
  {
    position++;
  }
}
