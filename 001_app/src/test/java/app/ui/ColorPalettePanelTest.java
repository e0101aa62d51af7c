/*
 * Checks that a palette panel lays out its colours in a grid of equal cells and paints each colour
 * in its cell. Hovering must show the colour's name as a tooltip, and a click must select the
 * colour and notify action listeners once.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ColorPalettePanelTest {

    @Test
    void hoverShowsTheColourAndClickSelectsIt() {
        Color[] colors = {Color.black, Color.blue, Color.cyan, Color.darkGray, Color.gray,
            Color.green, Color.lightGray, Color.magenta, Color.orange, Color.pink};
        // Ten colours in 4 columns need 3 rows, the last one half full.
        ColorPalettePanel p = new ColorPalettePanel(new ColorModel(colors, 4));
        final List events = new ArrayList();
        p.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                events.add(e);
            }
        });
        // 4 columns and 3 rows of equal cells with 2 px gaps
        Dimension d = p.getPreferredSize();
        assertEquals(0, (d.width - 3 * 2) % 4);
        assertEquals(0, (d.height - 2 * 2) % 3);
        int cw = (d.width - 6) / 4, ch = (d.height - 4) / 3;
        p.setSize(d);
        // This point sits in the middle of column 1, row 1, which is index 1 * 4 + 1 = 5 in the
        // array: green.
        int x = cw + 2 + cw / 2, y = ch + 2 + ch / 2;

        BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        p.paint(g);
        g.dispose();
        assertEquals(Color.green.getRGB(), img.getRGB(x, y));

        p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
        assertEquals("green (#00FF00)", p.getToolTipText());

        p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false));
        assertSame(Color.green, p.getModel().getSelectedItem());
        assertEquals(1, events.size());
        // The test expects the action event to carry ID 42.
        assertEquals(42, ((ActionEvent) events.get(0)).getID());

        // a click outside every cell chooses nothing
        p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_CLICKED, 0, 0, 3 * cw + 10, 2 * ch + 6, 1, false));
        // The earlier click lands in row 2, column 3 (index 11, past the ten colours), since
        // column 3 starts at 3 * cw + 6 and row 2 at 2 * ch + 4. This one hits x = cw + 1, inside
        // the 2 px gap between columns 0 and 1.
        p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_CLICKED, 0, 0, cw + 1, y, 1, false));
        assertSame(Color.green, p.getModel().getSelectedItem());
        assertEquals(1, events.size());
    }
}
