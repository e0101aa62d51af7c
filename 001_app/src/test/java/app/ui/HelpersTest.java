/*
 * Checks small UI helpers. A renderer delegate hands the null marker to a default renderer and
 * passes a context on to a context-aware renderer. An array holder allows lenient lookups. A tree
 * view reads dotted property keys as nested maps and writes them back. A property lookup falls
 * back to the key itself.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import org.junit.jupiter.api.Test;

class HelpersTest {

    /**
     * Renders every value as custom plus the value and stores the context it is given, so the test
     * can see what the delegate forwards.
     */
    static class Renderer extends DefaultListCellRenderer implements ContextSupport.ContextAware {
        ToolContext context;

        public Component getListCellRendererComponent(JList l, Object v, int i, boolean s, boolean f) {
            return new JLabel("custom " + v);
        }

        public void setContext(ToolContext c) {
            context = c;
        }

        public ToolContext getContext() {
            return context;
        }
    }

    @Test
    void rendererSendsTheNullMarkerToTheDefault() {
        CellRendererDelegate d = new CellRendererDelegate();
        Renderer custom = new Renderer();
        d.setListRenderer(custom);
        JList list = new JList();
        assertEquals("custom x", ((JLabel) d.getListCellRendererComponent(list, "x", 0, false, false)).getText());
        // The null marker bypasses the custom renderer and renders as empty text.
        assertEquals("", ((JLabel) d.getListCellRendererComponent(list, ConfigStore.nullMarker, 0, false, false)).getText());
        ToolContext editor = SliderEditor.create(new IntegerItemSpec("n", 1, 0, 2), null, null);
        d.setContext(editor);
        // The context set on the delegate must reach the context-aware custom renderer.
        assertSame(editor, custom.getContext());
    }

    @Test
    void arrayLookupAllowsNullsAndBadIndexes() {
        ObjectArrayHolder h = new ObjectArrayHolder(new Object[] {"a", null, "b"});
        assertEquals(2, h.indexOf("b"));
        // Null is searched like any other element, and out-of-range indexes on either side give
        // null instead of throwing.
        assertEquals(1, h.indexOf(null));
        assertEquals(-1, h.indexOf("z"));
        assertNull(h.get(5));
        assertNull(h.get(-1));
    }

    @Test
    void propertiesAsNestedMapsAndLookups() {
        Properties p = new Properties();
        p.setProperty("a.b.c", "1");
        p.setProperty("a.b.d", "2");
        p.setProperty("p.t", "old");
        PropertiesTree tree = new PropertiesTree(p);
        // Keys under a. become nested maps split at the dots, so a.b.c and a.b.d end up as c and d
        // in the map under b.
        Map b = (Map) tree.getPropertiesByPrefix("a.").get("b");
        assertEquals("1", b.get("c"));
        assertEquals("2", b.get("d"));
        // a key with a longer key below it keeps its value, whichever comes first
        Properties both = new Properties();
        both.setProperty("a.b", "1");
        both.setProperty("a.b.c", "2");
        assertEquals("1", new PropertiesTree(both).getPropertiesByPrefix("a.").get("b"));

        Map q = new HashMap();
        q.put("r", "1");
        Map m = new HashMap();
        m.put("q", q);
        m.put("s", "2");
        m.put("t", Integer.valueOf(5));
        // Nested maps are written back as dotted keys under the prefix p, giving p.q.r and p.s.
        // The Integer under t is not written, and p.t no longer holds its earlier value.
        tree.storeProperties("p", m);
        assertEquals("1", p.getProperty("p.q.r"));
        assertEquals("2", p.getProperty("p.s"));
        assertNull(p.getProperty("p.t"));

        PropertyLookup lookup = new PropertyLookup(p);
        assertEquals("2", lookup.lookupProperty("p.s"));
        // A missing key looks up as the key itself.
        assertEquals("z", lookup.lookupProperty("z"));
    }
}
