package app.graphml.parse;

/**
 * A value that no deserializer could read.
 */
public class DeserializationError extends ParseException
{
    public DeserializationError( String message )
    {
        super( message );
    }
}
