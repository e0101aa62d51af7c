/*
 * Checks a small tag scanner. It must find a named tag and read its quoted attributes, return the
 * next tag's name, and collect the text before a tag while leaving the tokenizer just after it.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingSupplier;

class TagParserTest {

    @Test
    void tagsAttributesAndContent() {
        // Quoted values may contain spaces, and the text around the tag is skipped.
        Properties p = TagParser.findTagProperties(new TagTokenizer("x <node id=\"n1\" label=\"A b\"> y"), "node");
        assertEquals("n1", p.getProperty("id"));
        assertEquals("A b", p.getProperty("label"));
        assertEquals(2, p.size());
        // The result is null when no tag of that name occurs.
        assertNull(TagParser.findTagProperties(new TagTokenizer("x <edge> y"), "node"));

        Properties edge = new Properties();
        assertEquals("edge", TagParser.parseNextTag(new TagTokenizer("<edge source=\"a\" target=\"b\">"), edge));
        assertEquals("b", edge.getProperty("target"));
        // an unquoted last value ends the tag without that attribute
        Properties node = TagParser.findTagProperties(new TagTokenizer("<node id=\"n1\" w=5> y"), "node");
        assertEquals("n1", node.getProperty("id"));
        assertEquals(1, node.size());

        final TagTokenizer tok = new TagTokenizer("before<tag a=\"1\">after");
        // The timeout turns a scan that never ends into a failure. The content is the text before
        // the tag, and the tokenizer resumes after the tag.
        String content = assertTimeoutPreemptively(Duration.ofSeconds(5), new ThrowingSupplier() {
            public Object get() {
                return TagParser.readTagContent(tok, "tag");
            }
        }).toString();
        assertEquals("before", content);
        assertEquals("after", tok.nextToken());
    }
}
