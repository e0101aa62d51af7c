/*
 * Writes the label's bounds (x, y, width, height) and its visible flag as attributes of the
 * element the caller has already started on the writer.
 */
package app.graphml.creation;

import app.io.graphml.output.GraphContext;
import app.io.graphml.output.XmlWriter;
import geometry.TextBlock;

/**
 * Writes a label's box and visibility as attributes.
 */
final class LabelLayoutWriter {
  private LabelLayoutWriter() {}

  static void writeLabelLayout( XmlWriter writer, TextBlock label, GraphContext context ) {
    writer.writeAttribute("x", label.getBounds().x);
    writer.writeAttribute("y", label.getBounds().y);
    writer.writeAttribute("width", label.getBounds().width);
    writer.writeAttribute("height", label.getBounds().height);
    writer.writeAttribute("visible", label.isVisible());
  }
}
