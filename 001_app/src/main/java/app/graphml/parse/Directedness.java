/*
 * A fixed two-value enumeration of edge directedness, with string parsing and an integer ordering.
 */
package app.graphml.parse;

public class Directedness
{
    private final String label;
    private final int code;
    private Directedness( String label, int code ) {
        this.label = label;
        this.code = code;
    }
    
    public String toString() {
        return this.label;
    }
    
    public String getLabel() {
        return this.label;
    }
    
    /**
     * Orders by code, so DIRECTED (0) sorts before UNDIRECTED (1); an argument that is not a
     * Directedness throws ClassCastException.
     */
    public int compareTo( Object other ) {
        return code - ((Directedness) other).code;
    }
    
    public final static Directedness DIRECTED = new Directedness( "DIRECTED", 0 );
    public final static Directedness UNDIRECTED = new Directedness( "UNDIRECTED", 1 );

    /**
     * Matching is exact and case-sensitive, so "directed" throws IllegalArgumentException, and
     * null throws NullPointerException.
     */
    public static Directedness parse( String value )
    {
        if( value == null ) {
            throw new NullPointerException( "String value must not be null" );
        } else if( "DIRECTED".equals( value )) {
            return DIRECTED;
        } else if( "UNDIRECTED".equals( value )) {
            return UNDIRECTED;
        } else {
            throw new IllegalArgumentException( "Unknown String value " + value + " for enumeration" );
        }
    }
}
