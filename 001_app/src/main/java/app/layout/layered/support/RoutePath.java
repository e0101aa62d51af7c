package app.layout.layered.support;

import app.graph.CellList;

/**
 * A route around a node: its edges, then its side and its weight.
 */
public class RoutePath extends CellList
{
  public void addInt( int value )
  {
    add( Integer.valueOf( value ) );
  }
}
