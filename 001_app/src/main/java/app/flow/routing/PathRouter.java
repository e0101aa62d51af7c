/*
 * Routes one edge st across the residual graph: augment has OuterFaceLayout build a routing graph
 * around st and the reached edges. It adds a start node S and an end node E, joins them by
 * zero-weight edges to the side-list vertices at the levels of st's endpoints, and finds a
 * shortest path from S to E. Path edges with a mirror edge become the cross path, which
 * PathAugmenter applies between the edges just before the cut edges at both ends. The augmented
 * edges then update the source and target edges held in state, and the graph is rebuilt from the
 * stored source edge.
 */
package app.flow.routing;

import app.algo.ShortestPathFinder;
import app.flow.core.Face;
import app.flow.core.PathAugmenter;
import app.flow.core.ResidualGraph;
import app.graph.ArcIterator;
import app.graph.ArcList;
import app.graph.Edge;
import app.graph.DirectedGraph;
import app.graph.EdgeMap;
import app.graph.Vertex;
import app.reflect.ErrorLog;

import java.util.List;

/**
 * PathRouter finds a shortest path through a routing graph built between
 * the endpoints of an edge and augments the graph along that path.
 */
public class PathRouter
{
  private ResidualGraph 
    graph;
  private RoutingConfig 
    state;
  private Vertex 
    source, sink;
  /**
   * Stays null unless setSourceFlags is called before augment, which hands it to the layout.
   */
  private EdgeMap
    sourceFlags = null;
  private EdgeMap
    sinkFlags = null;


  public PathRouter( ResidualGraph graph, RoutingConfig state, Vertex sourceVertex, Vertex sinkVertex )
  {
    this.graph = graph;
    this.state = state;
    source = sourceVertex;
    sink = sinkVertex;
  }


  public void setSourceFlags( EdgeMap flags )
  {
    sourceFlags = flags;
  }


  public void setSinkFlags( EdgeMap flags )
  {
    sinkFlags = flags;
  }

  protected ArcList augment( Edge st, ArcList reached, ArcList otherList )
  {
    int
      count = RoutingConfig.count;
    boolean
      stop = RoutingConfig.stop;
    Edge
      sourceBetweenEdge = null,
      targetBetweenEdge = null;
    Edge
      crossEdge;
    ArcList
      path, crossPathList;
    EdgeMap
      crossDests;
    

    // this is the reduction phase
    ErrorLog.log( this, 0, "Create Routing graph: " );
    OuterFaceLayout
      ofl = new OuterFaceLayout( graph, state );

    ofl.setSourceFlags( sourceFlags );
    ofl.setSinkFlags( sinkFlags );

    ofl.placeEdge( st, reached );

    DirectedGraph
      routingNet = ofl.getGraph();

    // These are the levels the connectors must hit, and the target index is one less; for example,
    // node levels 2 and 5 give the labels S2 and E4.
    int
      sWeightIndex = ofl.getNodeLevel( st.source() ),
      tWeightIndex = ofl.getNodeLevel( st.target() )-1;
    Vertex
      cutPathSource, cutPathTarget;

    // INITIALIZE THE PATH FINDER
    //*******************************************************
    cutPathSource = routingNet.createNode();
    ofl.setLabel( cutPathSource, "S" + sWeightIndex );

    cutPathTarget = routingNet.createNode();
    ofl.setLabel( cutPathTarget, "E" + tWeightIndex );

    crossDests = routingNet.createEdgeMap();

    // CONNECT THE SOURCE AND TARGETNODES
    //*******************************************************
    ErrorLog.log( this, 0, "Connect start and endnode: " );

    // coming from the source
    ArcIterator
      ai = st.source().orderedEdges();

    // connect sourcenodes
    while( ai.ok() )
    {
      Face
        startRecord;
      Edge
        nextCut;
      List
        branchList;
      int 
        startLevel;

      nextCut = ai.edge();      

      startRecord = graph.record( nextCut );
      branchList = ofl.getSideList( nextCut );

      startLevel = ofl.getLevel( startRecord );

      // When count is not zero, no source connections are made. A level-0 edge is passed over.
      if( count != 0 )
      {
        if( startLevel == 0 )
        {
          ai.next();
          continue;
        }
        break;
      }

      // The side list covers levels from the face level up to level plus size minus one; with face
      // level 2, three vertices and index 3, the connector goes to the vertex at position 1.
      if( startLevel <= sWeightIndex && ofl.getLevel( startRecord ) + branchList.size() > sWeightIndex )
      {
        startLevel = sWeightIndex - ofl.getLevel( startRecord );
        Edge
          cutPathSourceEdge = routingNet.createEdge( cutPathSource, (Vertex)branchList.get( startLevel ) );
        ofl.setWeight( cutPathSourceEdge, 0.0 );

        crossDests.set( cutPathSourceEdge, nextCut );

        // CHECK FOR BETWEEN EDGE
        if( st.source() == source && ofl.isOuterFace( branchList ) )
        {
          // If st starts at the router's source on the outer face, a second connector reaches the
          // opposite outer side, and the first connector is kept as sourceBetweenEdge.
          sourceBetweenEdge = cutPathSourceEdge;
          cutPathSourceEdge = routingNet.createEdge( cutPathSource, (Vertex)ofl.getOppositeOuter( branchList ).get( startLevel ) );
          ofl.setWeight( cutPathSourceEdge, 0.0 );

          crossDests.set( cutPathSourceEdge, nextCut );
        }
      }
      ai.next();
      // When stop is set, only the first source edge is looked at, and DirectedGraph.toggleFlag
      // flips once.
      if( stop )
      {
        DirectedGraph.toggleFlag = !DirectedGraph.toggleFlag;
        break;
      }
    }

    // connect to the targetnodes
    ai = st.target().orderedEdges();
    boolean
      logPath = true;

    // connect targetnodes
    while( ai.ok() ) 
    {
      Face
	targetRecord;
      Edge
	nextCut; 
      int
	targetLevel; 
      List
	branchList;      
      nextCut = ai.edge();
 

      targetRecord = graph.record( nextCut );
      branchList = ofl.getSideList( nextCut );

      if( count != 0 ) break;
      // When stop is set, only the first target edge is looked at.
      if( stop )
      {
        logPath = false;
      }

      // Same range test as on the source side, written as a negation.
      if( !(ofl.getLevel( targetRecord ) > tWeightIndex || ofl.getLevel( targetRecord ) + branchList.size() <= tWeightIndex) )
      {
        targetLevel = tWeightIndex - ofl.getLevel( targetRecord );
        Edge
          cutPathTargetEdge = routingNet.createEdge( (Vertex)branchList.get( targetLevel ), cutPathTarget );
	ofl.setWeight( cutPathTargetEdge, 0.0 );
	crossDests.set( cutPathTargetEdge, nextCut );
	
        // CHECK FOR BETWEEN EDGE
        if( st.target() == sink && ofl.isOuterFace( branchList ) )
	{
	  targetBetweenEdge = cutPathTargetEdge;
	  cutPathTargetEdge = routingNet.createEdge( (Vertex)ofl.getOppositeOuter( branchList ).get( targetLevel ), cutPathTarget );
	  ofl.setWeight( cutPathTargetEdge, 0.0 );
	  crossDests.set( cutPathTargetEdge, nextCut );
	}    
      }
      ai.next();
      if( stop ) break;
    }

    // **************************************************** //
    //                  Calculate shortest path		    //
    // **************************************************** //
    if( logPath )
      ErrorLog.log( this, 0, "Calculate shortest path: " );
    // Connector edges weigh 0.0, so the path length comes only from the routing edges between
    // them.
    path = ShortestPathFinder.findPath( routingNet, cutPathSource, cutPathTarget, true, ofl.getWeights() );

    crossPathList = new ArcList();
    ArcIterator ait = path.edges();
    while( ait.ok() )
    {
      // Path edges whose mirror is null are left out of crossPathList.
      crossEdge = ofl.getMirrorEdge( ait.edge() );
      if( count == 0 )
      {
        if( crossEdge != null )
        {
	  crossPathList.add( crossEdge );
	  ErrorLog.log( this, 0, "Cross Edge: " + crossEdge );
        }
      }
      ait.next();
      if (stop) break;
    }

    PathAugmenter
      augmenter;
    Edge  
      nextCut1, nextCut2;
    augmenter = new PathAugmenter( graph );

    // the edges before the cut edges at both ends, in reversed direction
    nextCut1 = (Edge)crossDests.get( path.firstEdge() );
    // source
    Edge cutpath = null;
    // nextCut1 is the cut edge that the first path edge, a connector from S, was recorded with;
    // iteration starts there, and previous steps to the edge before it in the source's order,
    // whose reverse starts the augmentation.
    ai = st.source().edgesFrom( nextCut1 );
    ai.previous();
    cutpath = graph.reverse( ai.edge() );
    // targetnode
    nextCut2 = (Edge)crossDests.get( path.lastEdge() );
    // The target end works the same way: the reversed edge before the cut edge ends the
    // augmentation.
    ai = st.target().edgesFrom( nextCut2 );
    ai.previous();    



    Edge de = graph.reverse( ai.edge() );

    ArcList 
      augEdges = augmenter.augment( crossPathList, cutpath, de, st );
    // Freed only after both crossDests lookups above have been made.
    routingNet.disposeEdgeMap( crossDests );

    // When the path left S through the source between edge, the first augmented edge, oriented to
    // start at source, becomes the stored source edge.
    if( count == 0 && path.firstEdge() == sourceBetweenEdge )
    {
      // set state in the cutPathSourceEdge.
      Edge 
        crossEdge1 = augEdges.firstEdge();

      if( crossEdge1.source() == source )
      {
	state.setSourceEdge( source, crossEdge1 );
      }
      else
	state.setSourceEdge( source, graph.reverse( crossEdge1 ) );
    }

    // With count zero the last path edge is checked against targetBetweenEdge; otherwise the first
    // path edge is checked against sourceBetweenEdge.
    Edge
      pathEnd = ( count == 0 ) ? path.lastEdge() : path.firstEdge();
    Edge
      betweenEdge = ( count == 0 ) ? targetBetweenEdge : sourceBetweenEdge;
    if( pathEnd == betweenEdge )
    {
      Edge
        crossEdge2 = augEdges.lastEdge();
      if( count == 0 )
      {
        // Stores the last augmented edge, taking its reverse when its source is not the sink.
        if (crossEdge2.source() != sink)
        {
          state.setTargetEdge( sink, graph.reverse( crossEdge2 ) );
        }
        else
        {
          state.setTargetEdge( sink, crossEdge2 );
        }

        // rebuild the graph from the stored source edge
        graph.reset();
        // Rebuilding must come after setSourceEdge, since it starts from the record of the stored
        // source edge; the layout is freed afterwards.
        graph.initialize( graph.record( state.getEdge( source ) ) );
        ofl.dispose();    
      }
    }
    else
    {
      // rebuild the graph from the stored source edge
      graph.reset();
      graph.initialize( graph.record( state.getEdge( source ) ) );
      ofl.dispose();
    }
    // passCount counts calls made with count non-zero; the returned list is then empty, as no
    // cross edge is added.
    if( count != 0 ) DirectedGraph.passCount++;
    return crossPathList;
  }


  public static boolean enabled;
}
