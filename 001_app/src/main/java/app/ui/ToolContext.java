package app.ui;

import javax.swing.JComponent;

/**
 * The public face of an item editor: its component, and the transfer of its state to and from
 * the edited item.
 */
public interface ToolContext {
    JComponent getComponent();

    ConfigStore getContext();

    void commit();

    void revert();

    void adopt();
}
