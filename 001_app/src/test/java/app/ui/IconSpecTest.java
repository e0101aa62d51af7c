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
        assertTrue(set.contains(new IconSpec(new ImageIcon(), url)));
        assertFalse(set.contains(new IconSpec(new ImageIcon(), new URL("file:/icons/b.png"))));
    }
}
