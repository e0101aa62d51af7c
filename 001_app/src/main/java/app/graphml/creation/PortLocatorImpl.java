package app.graphml.creation;

import app.graph.Edge;
import app.graph.DirectedGraph;
import app.graph.Vertex;
import app.io.graphml.PortSearchResult;
import app.io.graphml.output.GraphContext;
import app.io.graphml.output.PortLocator;
import geometry.BaseEdge;
import geometry.Canvas;
import geometry.NodePort;
import geometry.ElementGroup;
import geometry.ElementList;
import app.geometry.group.GroupNodeHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Port locator that resolves the ports of edges, including edges that are
 * managed by a GroupNodeHelper.
 * This implementation works even in the absence of a GroupNodeHelper.
 */
public class PortLocatorImpl implements PortLocator {
  public static boolean useHierarchy;

  /**
   * Called to collect the leaf nodes underneath a given group node.
   * @param node a (potential) group node
   * @param context the current GraphML read context
   * @return a collection of leaf nodes underneath the given root node.
   */
  public Collection collectNodes(Vertex node, GraphContext context) {
    // Returns an empty list, never null, when the graph is not a Canvas or the node has no
    // children.
    ArrayList leaves = new ArrayList();
    DirectedGraph network = context.getGraph();
    if ( network instanceof Canvas ) {
      Canvas handler = (Canvas) network;
      ElementList root = handler.getChildElements(node);
      collectLeaves(root, leaves);
    }
    return leaves;
  }

  /**
   * Walks the element tree depth first: groups are only descended into, and only the entries of
   * non-group lists are added, in child order.
   */
  private void collectLeaves( ElementList root, Collection result ) {
    if ( root instanceof ElementGroup ) {
      ElementGroup group = (ElementGroup) root;
      //recurse into the children of the group
      for ( int i = 0, size = group.getChildCount(); i < size; i++ ) {
        ElementList child = group.getChild(i);
        collectLeaves(child, result);      
      }
    } else {
      //recursion anchor - add all leaf nodes
      for ( int i = 0, size = root.size(); i < size; i++ ) {
        result.add(root.get(i));
      }
    }
  }
  /**
   * Called to find the source port of a given edge.
   * @param edge the induced edge
   * @param context the current GraphML read context
   * @return the result that identifies the source port, or <code>null</code> if no port could be
   * located.
   */
  public PortSearchResult findSourcePort(Edge edge, GraphContext context) {
    return findPort(edge, context, true);
  }

  /**
   * Called to find the target port of a given edge.
   * @param edge the induced edge
   * @param context the current GraphML read context
   * @return the result that identifies the target port, or <code>null</code> if no port could be
   * located.
   */
  public PortSearchResult findTargetPort(Edge edge, GraphContext context) {
    return findPort(edge, context, false);
  }

  //the edge's own port is returned unless the helper maps the edge end to another node
  private PortSearchResult findPort( Edge edge, GraphContext context, boolean source ) {
    // Without a Canvas there is no base edge or helper to consult, so no port can be located.
    DirectedGraph network = context.getGraph();
    if ( !(network instanceof Canvas)) {
      return null;
    }
    Canvas handler = (Canvas) network;
    BaseEdge base = handler.getBaseEdge(edge);
    GroupNodeHelper helper = handler.getGroupNodeHelper();
    //no helper: return the edge's own port
    if ( helper == null ) {
      return source ? NodePort.sourceResult(base) : NodePort.targetResult(base);
    }

    // Edges the helper does not manage keep their own ports, the same as when no helper exists.
    if ( !helper.containsEdge(edge)) {
      return source ? NodePort.sourceResult(base) : NodePort.targetResult(base);
    }

    // When the helper's node for this end is the edge's own end node, the edge's stored port
    // already applies.
    Vertex realSource = helper.getGroupNode(edge);
    if ( source && realSource == edge.source() ) {
      return NodePort.sourceResult(base);
    }
    Vertex realTarget = helper.getPeerGroupNode(edge);
    if ( !source && realTarget == edge.target() ) {
      return NodePort.targetResult(base);
    }

    //look up the port stored for the real end node
    Map portCache = (Map) helper.getInterEdgeData(edge).getData(source ? "HierarchyManager.InterEdgeData.SOURCE_PORT" : "HierarchyManager.InterEdgeData.TARGET_PORT");
    if ( portCache == null ) {
      return null;
    }
    // Returns null when the map holds no entry for the real end node.
    return (NodePort) portCache.get(source ? realSource : realTarget);
  }
}
