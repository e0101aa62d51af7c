/*
 * Checks that a resource manager resolves strings and buttons from bundles named by class, follows
 * the default locale, and still sees bundles added after it was first used.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.util.ListResourceBundle;
import java.util.Locale;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ResourceManagerTest {
    /**
     * Counts runs of the bundle's action; it has to be static because the action is built inside
     * the static nested bundle class.
     */
    static int runs;

    public static class Res extends ListResourceBundle {
        protected Object[][] getContents() {
            return new Object[][] {{"greet", "Hello"}, {"run", new AbstractAction("Run") {
                public void actionPerformed(ActionEvent e) {
                    runs++;
                }
            }}};
        }
    }

    /**
     * German lookups find this bundle by the base name plus _de; it overrides only greet.
     */
    public static class Res_de extends ListResourceBundle {
        protected Object[][] getContents() {
            return new Object[][] {{"greet", "Hallo"}};
        }
    }

    public static class More extends ListResourceBundle {
        protected Object[][] getContents() {
            return new Object[][] {{"bye", "Bye"}};
        }
    }

    /**
     * The tests change the JVM-wide default locale, so it is saved here and restored after each
     * test.
     */
    private final Locale saved = Locale.getDefault();

    @AfterEach
    void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    void textsAndButtonsFollowTheDefaultLocale() {
        ResourceManager rm = new ResourceManager();
        rm.addBundleName("app.ui.ResourceManagerTest$Res");
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("Hello", rm.getString("greet"));
        // A missing key returns the key itself.
        assertEquals("nope", rm.getString("nope"));
        assertEquals("Hello", rm.createButton("greet").getText());

        // An Action resource yields a button bound to that action, taking the action's name as its
        // text, and a click runs the action.
        JButton run = rm.createButton("run");
        assertEquals("Run", run.getText());
        run.doClick(0);
        assertEquals(1, runs);

        // a bundle added later reaches the resolver already built
        rm.addBundleName("app.ui.ResourceManagerTest$More");
        assertEquals("Bye", rm.getString("bye"));

        Locale.setDefault(Locale.GERMAN);
        assertEquals("Hallo", rm.createButton("greet").getText());
        // More has no German variant, so bye falls back to its base bundle.
        assertEquals("Bye", rm.getString("bye"));
    }
}
