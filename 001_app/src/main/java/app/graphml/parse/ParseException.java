package app.graphml.parse;

/**
 * A GraphML document that cannot be read.
 */
public class ParseException extends Exception
{
    public ParseException( String message )
    {
        super( message );
    }

    public ParseException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
