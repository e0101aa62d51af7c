package app.io.graphml.output;

/**
 * A graph that cannot be written.
 */
public class WriteException extends Exception {
    public WriteException(String message) {
        super(message);
    }

    public WriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
