package a.f.j;

import app.flow.core.Face;

/**
 * Cursor over the faces of a ResidualGraph.
 */
public class FaceCursor
{
  private final Object[] records;
  private int position;

  public FaceCursor( Object[] records )
  {
    this.records = records;
  }

  /** True while the cursor is on a face. */
  public boolean ok()
  {
    return position < records.length;
  }

  /** The current face. */
  public Face face()
  {
    return (Face) records[position];
  }

  /** Moves to the next face. */
  public void next()
  {
    position++;
  }
}
