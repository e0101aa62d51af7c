package app.flow.routing;

import app.flow.core.Face;
import app.flow.core.ResidualGraph;
import app.graph.Edge;
import app.graph.DirectedGraph;
import app.graph.EdgeMap;
import app.layout.layering.Partitioner;

/**
 * Copies the edge flags of reference edges to other edges and to
 * their reverse edges.
 */
public class PairFlagUpdater implements Partitioner
{
  private EdgeMap
    primaryFlags;
  private EdgeMap
    secondaryFlags;
  private EdgeMap
    tertiaryFlags;
  private EdgeMap
    quaternaryFlags;
  private EdgeMap
    quinaryFlags;
  private ResidualGraph
    graph;

  public static boolean enabled;

  public PairFlagUpdater( ResidualGraph graph, EdgeMap primaryFlags, 
                          EdgeMap secondaryFlags, EdgeMap tertiaryFlags,
                          EdgeMap quaternaryFlags, EdgeMap quinaryFlags )
  {
    this.primaryFlags = primaryFlags;
    this.secondaryFlags = secondaryFlags;
    this.tertiaryFlags = tertiaryFlags;
    this.quaternaryFlags = quaternaryFlags;
    this.quinaryFlags = quinaryFlags;
    this.graph = graph;
  }

  public void preSplit( Edge crossEdge, Face[] primary, Face[] secondary )
  {
  }


  public void postSplit( Edge sourceEdge, Face[] primary, Face[] secondary )
  {
  }

  /**
   * Propagate the flags of one edge to all the given edges. The reverse
   * edges get the flags of the reverse of the reference edge (false if it
   * has none); the tertiary flag is copied to both directions.
   * @param e edge to be used as reference
   * @param contraction array of edges that receive the flags of the edge e.
   */
  public void edgeSplit( Edge e, Edge[] contraction )
  {
    boolean
      primary,
      secondary,
      tertiary,
      quaternary,
      quinary;

    primary = primaryFlags.getBool( e );
    secondary = secondaryFlags.getBool( e );
    tertiary = tertiaryFlags.getBool( e );
    quaternary = quaternaryFlags.getBool( e );
    quinary = quinaryFlags.getBool( e );



    Edge
      re;

    // The reverse of the reference edge may be missing, and then its four directional flags are
    // taken as false for every target edge.
    re = graph.reverse( e );
    boolean reverseFlag1, reverseFlag2, reverseFlag3, reverseFlag4;
    if( re != null )
    {
      reverseFlag1 = primaryFlags.getBool(re);
      // When count is zero, this conditional expression gives back the same boolean, so the value
      // read is what gets used.
      if( RoutingConfig.count == 0 ) 
	reverseFlag1 = (reverseFlag1) ? true : false;
    }
    else reverseFlag1 = false;

    if( re != null )
    {
      reverseFlag2 = secondaryFlags.getBool(re);
      if( RoutingConfig.count == 0 ) 
	reverseFlag2 = (reverseFlag2) ? true : false;
    }   
    else reverseFlag2 = false;

    if( re != null )
    {
      reverseFlag3 = quaternaryFlags.getBool(re);
      if( RoutingConfig.count == 0 ) 
	reverseFlag3 = (reverseFlag3) ? true : false;
    }
    else reverseFlag3 = false;

    if( re != null )
    {
      reverseFlag4 = quinaryFlags.getBool(re);
      if( RoutingConfig.count == 0 ) 
	reverseFlag4 = (reverseFlag4) ? true : false;
    }
    else reverseFlag4 = false;

    // Each target edge takes the reference's own flags and its reverse takes the reverse flags, so
    // both directions keep the reference's orientation.
    for( int i = 0; i < contraction.length; i++ ) 
    {
      Edge re2 = graph.reverse( contraction[i] );
      primaryFlags.setBool( contraction[i], primary );
      primaryFlags.setBool( re2, reverseFlag1 );

      quaternaryFlags.setBool( contraction[i], quaternary );
      quaternaryFlags.setBool( re2, reverseFlag3 );

      secondaryFlags.setBool( contraction[i], secondary );
      secondaryFlags.setBool( re2, reverseFlag2 );

      quinaryFlags.setBool( contraction[i], quinary );
      quinaryFlags.setBool( re2, reverseFlag4 );

      // The tertiary flag is the same in both directions: the reverse edge gets the reference
      // edge's value, not its reverse's value.
      tertiaryFlags.setBool( contraction[i], tertiary );
      tertiaryFlags.setBool( re2, tertiary );
      // With RoutingConfig.stop set, only the first target edge is updated; an empty array updates
      // nothing.
      if (RoutingConfig.stop ) break;
    }
  }


  /**
   * Copy the flags of the first edge of the cross path (and of its
   * reverse edge) to the given edge (and to its reverse edge).
   * @param crossPath existing crosspath
   * @param crossEdge the edge that receives the flags
   */
  public void edgesMerged( Edge crossPath[], Edge crossEdge )
  {
    // count and stop are read here, before the flags are copied, and the state changes below start
    // from these saved values.
    int count = RoutingConfig.count;
    boolean stop = RoutingConfig.stop;
    boolean
      primary,
      tertiary,
      quaternary,
      secondary,
      quinary;

    primary = primaryFlags.getBool( crossPath[0] );
    tertiary = tertiaryFlags.getBool( crossPath[0] );
    quaternary = quaternaryFlags.getBool( crossPath[0] );
    secondary = secondaryFlags.getBool( crossPath[0] );
    quinary = quinaryFlags.getBool( crossPath[0] );

    Edge
      re;
    boolean
      reverseFlag1, reverseFlag2, reverseFlag3, reverseFlag4;
    // Unlike edgeSplit, this does not check for a missing reverse edge before reading its
    // flags.
    re = graph.reverse( crossPath[0] );
    reverseFlag1 = primaryFlags.getBool(re);
    reverseFlag3 = quaternaryFlags.getBool(re);
    reverseFlag2 = secondaryFlags.getBool(re);
    reverseFlag4 = quinaryFlags.getBool(re);

    re = graph.reverse( crossEdge );
    primaryFlags.setBool( crossEdge, primary );
    primaryFlags.setBool( re, reverseFlag1 );

    secondaryFlags.setBool( crossEdge, secondary );
    secondaryFlags.setBool( re, reverseFlag2 );

    quaternaryFlags.setBool( crossEdge, quaternary );
    quaternaryFlags.setBool( re, reverseFlag3 );

    quinaryFlags.setBool( crossEdge, quinary );
    quinaryFlags.setBool( re, reverseFlag4 );

    tertiaryFlags.setBool( crossEdge, tertiary );
    tertiaryFlags.setBool( re, tertiary );

    // When count is zero, stop flips only while DirectedGraph.toggleFlag is set; otherwise stop
    // simply takes the value of toggleFlag.
    if( count == 0 )
    {
      if( DirectedGraph.toggleFlag ) RoutingConfig.stop = !stop;
    }
    else
      RoutingConfig.stop = DirectedGraph.toggleFlag;
    // count moves up by one from the saved value, and only when DirectedGraph.passCount is not zero.
    if( DirectedGraph.passCount != 0 ) RoutingConfig.count = count + 1;
  }


}
