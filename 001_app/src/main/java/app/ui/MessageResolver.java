package app.ui;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Texts, actions and buttons for resource keys.
 */
public interface MessageResolver {
    String getString(String key);

    Action getAction(String name);

    JButton createButton(String key);
}
