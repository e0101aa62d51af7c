/*
 * Reads simple markup from a TagTokenizer: it scans for a "<" token, takes the next token as the
 * tag name, then reads name="value" attribute pairs up to ">". findTagProperties and
 * readTagContent skip forward to a named tag, the second also gathering the skipped text, while
 * parseNextTag takes whichever tag comes next. All three end in parseAttributes, which consumes
 * tokens through the closing ">", leaving the tokenizer just after the tag for the next call. If
 * nextToken throws, the previous token stays in place and the loop goes on.
 */
package app.ui;

import java.util.Properties;

import app.reflect.ErrorLog;

class TagParser {
    /**
     * Level given to ErrorLog.log for each message in this class.
     */
    private static int logLevel = 5;

    /**
     * Returns null if the stream ends before the tag; otherwise the attributes of its first
     * occurrence, possibly an empty Properties.
     */
    public static Properties findTagProperties(TagTokenizer tokenizer, String tag) {
        ErrorLog.log(logLevel, (new StringBuffer()).append("Search tag.. ").append(tag).toString());
        String token = "";
        // Example: for tokens < a > < b > with tag b, the pass reads a, fails the match, skips to
        // the second "<" and then reads b.
        while (tokenizer.hasMoreTokens() && !token.equals(tag)) {
            ErrorLog.log(logLevel, "Search <.. ");
            while (tokenizer.hasMoreTokens() && !token.equals("<")) {
                try {
                    token = tokenizer.nextToken();
                } catch (Exception exception) {
                }
            }
            // the token after "<" is the tag name
            try {
                token = tokenizer.nextToken();
            } catch (Exception exception) {
            }
        }
        // The tag counts as found only when the last token read equals it; running out of tokens
        // leaves some other token there.
        if (!token.equals(tag)) {
            ErrorLog.log(logLevel, "Tag not found !");
            return null;
        }
        ErrorLog.log(logLevel, (new StringBuffer()).append("Tag found, search key value pairs.. ").append(tag).toString());
        if (token.equals(tag)) {
            Properties properties = new Properties();
            parseAttributes(tokenizer, properties);
            return properties;
        }
        return null;
    }

    /**
     * Returns null if the tag never appears; otherwise the text before it without the "<" tokens,
     * which still holds the names and attribute tokens of other tags passed on the way.
     */
    public static String readTagContent(TagTokenizer tokenizer, String tag) {
        StringBuffer content = new StringBuffer();
        ErrorLog.log(logLevel, (new StringBuffer()).append("Search tag.. ").append(tag).toString());
        String token = "";
        while (tokenizer.hasMoreTokens() && !token.equals(tag)) {
            ErrorLog.log(logLevel, "Search <.. ");
            // collect the text in front of the next "<"
            while (tokenizer.hasMoreTokens() && !token.equals("<")) {
                try {
                    token = tokenizer.nextToken();
                } catch (Exception exception) {
                }
                if (!token.equals("<"))
                    content.append(token);
            }
            try {
                token = tokenizer.nextToken();
            } catch (Exception exception) {
            }
            if (!token.equals(tag))
                content.append(token);
        }
        if (!token.equals(tag)) {
            ErrorLog.log(logLevel, "Tag not found !");
            return null;
        }
        ErrorLog.log(logLevel, (new StringBuffer()).append("Tag found, search key value pairs.. ").append(tag).toString());
        // A throwaway Properties is used only to move past the found tag's attributes and its ">".
        parseAttributes(tokenizer, new Properties());
        return content.toString();
    }

    /**
     * Adds the tag's attributes to the caller's properties and returns the tag name; entries
     * already there stay unless the tag repeats their name.
     */
    public static String parseNextTag(TagTokenizer tokenizer, Properties properties) {
        String name = "";
        ErrorLog.log(logLevel, "Search tag.. ");
        String token = "";
        ErrorLog.log(logLevel, "Search <.. ");
        while (tokenizer.hasMoreTokens() && !token.equals("<")) {
            try {
                token = tokenizer.nextToken();
            } catch (Exception exception) {
            }
        }
        // A stream with no "<", or one ending on "<", gives null.
        if (!tokenizer.hasMoreTokens())
            return null;
        try {
            name = tokenizer.nextToken();
        } catch (Exception exception) {
        }
        ErrorLog.log(logLevel, (new StringBuffer()).append("Tag ").append(name).append(" found, search key value pairs.. ").append(name).toString());
        parseAttributes(tokenizer, properties);
        return name;
    }

    /**
     * Each name is the first token after white space; tokens between it and "=" are skipped, and
     * parsing stops at ">" or end of stream.
     */
    private static void parseAttributes(TagTokenizer tokenizer, Properties properties) {
        String name = "";
        while (tokenizer.hasMoreTokens()) {
            // Starting from a white-space token makes the skip loop read at least one token.
            String token = "\n";
            // skip white space
            while (tokenizer.hasMoreTokens()
                    && (token.equals("\t") || token.equals("\n") || token.equals("\r") || token.equals(" ") || token.equals("\f"))) {
                try {
                    token = tokenizer.nextToken();
                    ErrorLog.log(logLevel, (new StringBuffer()).append("Examin token ").append(token).toString());
                } catch (Exception exception) {
                }
            }
            if (token.equals(">"))
                return;
            name = token;
            ErrorLog.log(logLevel, (new StringBuffer()).append("Found name: ").append(name).toString());
            if (!tokenizer.hasMoreTokens())
                return;
            // Example: after name x, tokens = " 1 " make this loop stop at "=", and
            // readAttributeValue returns 1.
            while (tokenizer.hasMoreTokens() && !token.equals("=") && !token.equals(">")) {
                try {
                    token = tokenizer.nextToken();
                } catch (Exception exception) {
                }
            }
            // A ">" before "=" ends the tag, so a bare attribute name is not stored.
            if (token.equals(">"))
                return;
            // The value is null when ">" comes before the opening quote; the tag then ends without
            // this attribute.
            String value = readAttributeValue(tokenizer);
            if (value == null)
                return;
            // A repeated name keeps the value read last.
            properties.setProperty(name, value);
        }
    }

    /**
     * Joins the tokens between the next two quote tokens; null if ">" comes before the opening
     * quote, and the text so far if the stream ends first.
     */
    private static String readAttributeValue(TagTokenizer tokenizer) {
        String token = "";
        String value = "";
        // look for the opening quote; a ">" ends the tag first
        while (tokenizer.hasMoreTokens() && !token.equals("\"")) {
            try {
                token = tokenizer.nextToken();
                if (token.equals(">"))
                    return null;
            } catch (Exception exception) {
            }
        }
        // Reset so the opening quote just read does not end the value loop at once.
        token = "";
        while (tokenizer.hasMoreTokens()) {
            // The closing quote is checked before the next read, so no token after it is consumed.
            if (token.equals("\""))
                return value;
            try {
                token = tokenizer.nextToken();
                if (!token.equals("\""))
                    value = (new StringBuffer()).append(value).append(token).toString();
            } catch (Exception exception) {
            }
        }
        return value;
    }
}
