package app.io.graphml.output;

/**
 * Writes the items it knows and marks them handled.
 */
public interface ItemWriter {
    void write(WriteContext context) throws WriteException;
}
