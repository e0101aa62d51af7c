package app.graphml.parse;

/**
 * How a deserializer is bound to a key: DEFAULT by the key's attribute name, and active from the
 * start; ELEMENT and GRAPHICS by the key's type, and active once bound.
 */
public class Mode
{
    private final String label;

    private Mode( String label ) {
        this.label = label;
    }

    public String toString() {
        return this.label;
    }

    public final static Mode DEFAULT = new Mode( "DEFAULT" );
    public final static Mode ELEMENT = new Mode( "ELEMENT" );
    public final static Mode GRAPHICS = new Mode( "GRAPHICS" );
}
