package app.ui;

/**
 * Looks up the text for a key.
 */
public abstract class TextSource {
    public abstract String lookupProperty(String key);
}
