/*
 * Paints a fixed-size colour swatch whose colour can be swapped through the package-private
 * accessors, so one icon instance can follow a changing value.
 */
package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A 16 by 12 rectangle filled with a colour and outlined; only the outline for null.
 */
class SwatchIcon implements Icon {
    private Color color;

    SwatchIcon(Color color) {
        this.color = color;
    }

    Color getColor() {
        return color;
    }

    void setColor(Color color) {
        this.color = color;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // A null colour skips the fill and leaves the background visible inside the outline.
        if (color != null) {
            g.setColor(color);
            g.fillRect(x, y, getIconWidth(), getIconHeight());
        }
        g.setColor(Color.GRAY);
        // drawRect covers width plus one by height plus one pixels, so the size is reduced by one
        // to keep the 15 by 11 outline inside the 16 by 12 area.
        g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
    }

    public int getIconWidth() {
        return 16;
    }

    public int getIconHeight() {
        return 12;
    }
}
