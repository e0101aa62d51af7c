/*
 * Checks that icon specs sharing a URL are equal and hash alike, whatever their icon instances,
 * and that a spec with a URL is unequal to one without, compared either way.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import javax.swing.ImageIcon;
import org.junit.jupiter.api.Test;

class IconSpecTest {

    @Test
    void specsOfOneUrlAreEqualAndHashAlike() throws Exception {
        URL url = new URL("file:/icons/a.png");
        Set set = new HashSet();
        set.add(new IconSpec(new ImageIcon(), url));
        // The set holds a different ImageIcon, yet it finds this spec by its URL.
        assertTrue(set.contains(new IconSpec(new ImageIcon(), url)));
        assertFalse(set.contains(new IconSpec(new ImageIcon(), new URL("file:/icons/b.png"))));
    }

    @Test
    void aSpecWithAUrlDiffersFromOneWithout() throws Exception {
        ImageIcon icon = new ImageIcon();
        IconSpec bare = new IconSpec(icon, null);
        assertEquals(bare, new IconSpec(icon, null));
        assertNotEquals(bare, new IconSpec(icon, new URL("file:/icons/a.png")));
        assertNotEquals(new IconSpec(icon, new URL("file:/icons/a.png")), bare);
    }
}
