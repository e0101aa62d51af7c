package app.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text that stays an integer: digits, and a leading minus when negative values are allowed.
 * Insertions that would break this are dropped.
 */
class IntegerDocument extends PlainDocument {
    boolean allowNegative;

    void setAllowNegative(boolean allow) {
        allowNegative = allow;
    }

    public void insertString(int offset, String s, AttributeSet a) throws BadLocationException {
        if (s == null)
            return;
        String text = getText(0, getLength());
        if (accepts(text.substring(0, offset) + s + text.substring(offset)))
            super.insertString(offset, s, a);
    }

    boolean accepts(String text) {
        return text.matches(allowNegative ? "-?\\d*" : "\\d*");
    }
}
