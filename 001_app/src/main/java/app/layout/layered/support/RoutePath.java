package app.layout.layered.support;

import app.graph.NameList;

/**
 * A route around a node: its edges, then its side and its weight.
 */
public class RoutePath extends NameList
{
  public void addInt( int value )
  {
    add( Integer.valueOf( value ) );
  }
}
