package app.io.graphml;

/**
 * What a GraphML key is for: its "for" attribute. DEFAULT in a deserializer's scopes stands for
 * every scope.
 */
public class Scope
{
    private final String name;

    private Scope( String name ) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    public final static Scope DEFAULT = new Scope( "all" );
    public final static Scope GRAPH = new Scope( "graph" );
    public final static Scope NODE = new Scope( "node" );
    public final static Scope EDGE = new Scope( "edge" );
    public final static Scope PORT = new Scope( "port" );

    /** The scope of a "for" value; a missing or unknown value is DEFAULT. */
    public static Scope forName( String name ) {
        Scope[] all = { GRAPH, NODE, EDGE, PORT };
        for( int i = 0; i < all.length; i++ ) {
            if( all[i].name.equals( name ) ) {
                return all[i];
            }
        }
        return DEFAULT;
    }
}
