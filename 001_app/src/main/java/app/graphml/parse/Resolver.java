package app.graphml.parse;

/**
 * Reads values in place of the context; a value it leaves unresolved is an error.
 */
public interface Resolver
{
    void resolve( ResolveCallback callback ) throws ParseException;
}
