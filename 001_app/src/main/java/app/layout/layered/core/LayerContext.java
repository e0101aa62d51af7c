package app.layout.layered.core;

import app.graph.Edge;
import app.graph.DirectedGraph;
import app.graph.DataProvider;
import app.graph.Vertex;

import java.util.HashSet;

/**
 * What the edge routing of a layered layout knows of the graph: the group of every edge, the
 * partition cell it runs in, and the nodes that have grouped edges.
 */
public class LayerContext
{
  private final DirectedGraph graph;
  private final DataProvider groups;
  private final DataProvider cells;
  private final HashSet groupedNodes = new HashSet();

  /**
   * @param groups edge to its group id (a String), none for an ungrouped edge
   * @param cells edge to its PartitionCell
   */
  public LayerContext( DirectedGraph graph, DataProvider groups, DataProvider cells )
  {
    this.graph = graph;
    this.groups = groups;
    this.cells = cells;
  }

  public DirectedGraph getGraph()
  {
    return graph;
  }

  /** Self-loops take no part in the routing. */
  public boolean isSkipped( Edge e )
  {
    return e.isSelfLoop();
  }

  public String getGroupId( Edge e )
  {
    return (String) groups.get( e );
  }

  /** Registers a grouped edge: its ends become grouped nodes. */
  public void addEdge( Edge e )
  {
    groupedNodes.add( e.source() );
    groupedNodes.add( e.target() );
  }

  public boolean isGrouped( Vertex v )
  {
    return groupedNodes.contains( v );
  }

  public PartitionCell getCell( Edge e )
  {
    return (PartitionCell) cells.get( e );
  }
}
