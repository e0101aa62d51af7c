package app.ui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

/**
 * Fonts and colours of the look and feel.
 */
final class UiDefaults {
    private UiDefaults() {}

    static float getFontSize(String key) {
        Font font = UIManager.getFont(key);
        return font == null ? 12 : font.getSize2D();
    }

    static Color getColor(String key) {
        return UIManager.getColor(key);
    }

    /** Background of a text field whose value is undefined. */
    static Color getEditorBackground() {
        Color c = UIManager.getColor("TextField.inactiveBackground");
        return c == null ? Color.LIGHT_GRAY : c;
    }
}
