package app.ui;

import java.util.StringTokenizer;

/**
 * Splits markup into the single characters < > = " and white space, and the runs between them.
 */
class TagTokenizer extends StringTokenizer {
    TagTokenizer(String text) {
        super(text, "<>=\" \t\n\r\f", true);
    }
}
