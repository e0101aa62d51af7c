package app.ui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;

/**
 * Texts and actions from resource bundles of one locale; the bundle added first wins.
 */
class LocaleActions implements MessageResolver {
    private final List bundles = new ArrayList();
    private final Map actions = new HashMap();
    private boolean fallbackEnabled;

    /** With fallback a missing key gives the key itself, otherwise null. */
    void setFallbackEnabled(boolean fallbackEnabled) {
        this.fallbackEnabled = fallbackEnabled;
    }

    void addBundle(ResourceBundle bundle) {
        bundles.add(bundle);
    }

    public String getString(String key) {
        Object o = lookup(key);
        if (o != null)
            return o.toString();
        return fallbackEnabled ? key : null;
    }

    /**
     * The Action a bundle holds under the name, else an action named by the text of the name.
     * The same action is returned for a name each time.
     */
    public Action getAction(String name) {
        Action action = (Action) actions.get(name);
        if (action == null) {
            Object o = lookup(name);
            if (o instanceof Action) {
                action = (Action) o;
            } else {
                action = new AbstractAction(getString(name)) {
                    public void actionPerformed(ActionEvent e) {
                    }
                };
            }
            actions.put(name, action);
        }
        return action;
    }

    public JButton createButton(String key) {
        return new JButton(getAction(key));
    }

    private Object lookup(String key) {
        for (int i = 0; i < bundles.size(); i++) {
            ResourceBundle bundle = (ResourceBundle) bundles.get(i);
            if (bundle.containsKey(key))
                return bundle.getObject(key);
        }
        return null;
    }
}
