package graphkit.io;

import java.io.IOException;

/**
 * A stored state in a format this version does not know.
 */
public class InvalidFormatException extends IOException {
    public InvalidFormatException() {
        super("Invalid format");
    }
}
