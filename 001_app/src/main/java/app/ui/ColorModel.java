package app.ui;

import java.awt.Color;

import javax.swing.DefaultComboBoxModel;

/**
 * The colours of a palette, with the selected one and the preferred number of columns.
 */
class ColorModel extends DefaultComboBoxModel {
    private final int preferredColumnCount;

    ColorModel(Color[] colors, int preferredColumnCount) {
        super(colors);
        this.preferredColumnCount = preferredColumnCount;
    }

    int getPreferredColumnCount() {
        return preferredColumnCount;
    }
}
