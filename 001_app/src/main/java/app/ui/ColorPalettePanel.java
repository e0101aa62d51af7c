/*
 * Draws the colors of a ColorModel as a grid of swatches, columnCount per row, and lets the user
 * pick one with the mouse. Each cell is painted by stamping one shared JButton whose icon is a
 * SwatchIcon, so the cell size comes from that button's minimum size. ColorMouseHandler turns
 * pointer positions into colors through colorAt. It keeps the hovered color in selectedColor for
 * the highlight and the tooltip, and on a click it stores the color as the model's selected item
 * and notifies the action listeners. paintComponent and colorAt walk the cells in the same order
 * and at the same positions, which keeps hits aligned with what is drawn.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class ColorPalettePanel extends JPanel {
    /**
     * Pixel size of one cell; the 16 defaults are replaced by the swatch button's minimum size in
     * createSwatchButton.
     */
    private int cellHeight = 16;
    private int cellWidth = 16;
    /**
     * Pixels left between neighbouring cells, both across and down.
     */
    private int gap = 2;
    private int columnCount;
    private JButton swatchButton;
    private SwatchIcon renderer;
    private ColorModel model;
    /**
     * Color under the pointer, or null; paintComponent highlights the cell whose color is this
     * same object, compared by reference.
     */
    private Color selectedColor;
    /**
     * ActionListeners registered through addActionListener, called in insertion order by
     * fireActionPerformed.
     */
    private Collection listeners;
    private final boolean showValue;
    private final boolean showName;

    /**
     * Handles both motion and clicks on the panel and writes the panel's private fields directly,
     * so the hover state lives on the panel.
     */
    static class ColorMouseHandler extends MouseAdapter implements MouseMotionListener {
        private final ColorPalettePanel panel;

        ColorMouseHandler(ColorPalettePanel panel) {
            this.panel = panel;
        }

        @Override // java.awt.event.MouseMotionListener
        public void mouseMoved(MouseEvent me) {
            // colorAt returns null over gaps, insets and space past the last cell, which clears
            // the highlight on the repaint below.
            this.panel.selectedColor = this.panel.colorAt(me.getX(), me.getY());
            // The shared icon's color is overwritten again for every cell while painting, so this
            // setting does not survive a repaint.
            this.panel.renderer.setColor(this.panel.selectedColor);
            ColorPalettePanel colorPalettePanel = this.panel;
            Color c = this.panel.selectedColor;
            String tip;
            // With altPath false, no color gives a null tip, which turns the tooltip off;
            // otherwise the text comes from ColorLabels using the panel's name and value flags.
            if (!ConfigStore.altPath) {
                tip = c == null ? null : ColorLabels.textFor(this.panel.selectedColor, this.panel.showName, this.panel.showValue);
            } else {
                tip = ColorLabels.textFor(c, this.panel.showName, this.panel.showValue);
            }
            colorPalettePanel.setToolTipText(tip);
            this.panel.repaint();
        }

        @Override // java.awt.event.MouseMotionListener
        public void mouseDragged(MouseEvent me) {
        }

        @Override // java.awt.event.MouseAdapter, java.awt.event.MouseListener
        public void mouseClicked(MouseEvent me) {
            Color c = this.panel.colorAt(me.getX(), me.getY());
            // A click outside every cell chooses no color.
            if (c == null) {
                return;
            }
            // The model is updated before listeners fire, so they can read the new choice from
            // getModel().getSelectedItem().
            this.panel.getModel().setSelectedItem(c);
            this.panel.fireActionPerformed();
        }

        @Override // java.awt.event.MouseAdapter, java.awt.event.MouseListener
        public void mouseExited(MouseEvent me) {
            // Dropping the hover color when the pointer leaves stops a cell from staying
            // highlighted.
            this.panel.selectedColor = null;
            this.panel.repaint();
        }
    }

    /**
     * Uses the model's preferred column count and shows both name and value in tooltips.
     */
    public ColorPalettePanel(ColorModel model) {
        this(model, model.getPreferredColumnCount(), true, true);
    }

    public ColorPalettePanel(ColorModel model, int columnCount, boolean showName, boolean showValue) {
        this.showName = showName;
        this.listeners = new ArrayList();
        this.showValue = showValue;
        // createSwatchButton reads showName and showValue, so both are assigned before it; it also
        // sets renderer and the cell size.
        this.swatchButton = createSwatchButton();
        this.model = model;
        this.columnCount = columnCount;
        ColorMouseHandler handler = new ColorMouseHandler(this);
        addMouseMotionListener(handler);
        addMouseListener(handler);
    }

    private JButton createSwatchButton() {
        this.renderer = new SwatchIcon(null);
        // The label text is cleared right away, so the minimum size measured below covers only the
        // icon and the 3-pixel empty border on each side.
        JButton button = new JButton(ColorLabels.textFor(this.renderer.getColor(), this.showName, this.showValue), this.renderer);
        button.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        button.setText(null);
        button.setFocusPainted(false);
        Dimension size = button.getMinimumSize();
        this.cellHeight = size.height;
        this.cellWidth = size.width;
        return button;
    }

    public int getColumnCount() {
        return this.columnCount;
    }

    public void setColumnCount(int columnCount) {
        int pos = this.columnCount;
        this.columnCount = columnCount;
        firePropertyChange("columnCount", pos, this.columnCount);
    }

    @Override // javax.swing.JComponent
    protected void paintComponent(Graphics g) {
        boolean altPath = ConfigStore.altPath;
        boolean earlyExit = ConfigStore.earlyExit;
        if (!altPath) {
            // With altPath false, an opaque panel first clears the whole clip area to its
            // background.
            if (isOpaque()) {
                Rectangle clip = g.getClipBounds();
                g.setColor(getBackground());
                g.fillRect(clip.x, clip.y, clip.width, clip.height);
            }
            super.paintComponent(g);
        }
        Insets insets = getInsets();
        int x = insets.top;
        int y = insets.left;
        Rectangle r = new Rectangle(x, y, this.cellWidth, this.cellHeight);
        // The position is set from the insets here, whatever the constructor received.
        r.x = insets.left;
        // The rectangle starts one row plus one gap above the top inset, so the column-0 step of
        // the first item moves it onto row 0. Example: insets 0, 22 by 22 cells, a gap of 2 and 4
        // columns put item 5 (row 1, column 1) at x 24, y 24.
        r.y = insets.top - this.cellHeight;
        r.y -= this.gap;
        int count = getModel().getSize();
        for (int i = 0; i < count; i++) {
            int column = i % this.columnCount;
            if (!altPath) {
                if (column != 0) {
                    r.x += this.cellWidth + this.gap;
                } else {
                    // first cell of a new row
                    r.x = insets.left;
                    r.y += this.cellHeight + this.gap;
                    if (earlyExit) {
                        r.x += this.cellWidth + this.gap;
                    }
                }
            } else if (column != 0) {
                r.x += this.cellWidth + this.gap;
            }
            // Elements are cast to Color, so the model must hold only Color objects.
            Color c = (Color) getModel().getElementAt(i);
            // No focus outline is requested here; the highlight depends on reference identity with
            // the hovered color.
            paintSwatch(g, r, c, false, c == this.selectedColor);
            if (earlyExit) {
                return;
            }
        }
    }

    /**
     * A selected cell gets a background lightened twice, a focused cell gets an outline in the
     * foreground color, and the shared button is then stamped with the color set on its icon.
     */
    protected void paintSwatch(Graphics g, Rectangle r, Color c, boolean focused, boolean selected) {
        boolean focused2;
        if (selected) {
            Color selectedBG = getBackground().brighter().brighter();
            g.setColor(selectedBG);
            g.fillRect(r.x, r.y, r.width, r.height);
            this.swatchButton.setBackground(selectedBG);
            focused2 = ConfigStore.earlyExit;
            if (!ConfigStore.altPath) {
                if (focused2) {
                    this.swatchButton.setBackground(getBackground());
                }
                focused2 = focused;
            }
        } else {
            // Unselected cells reset the shared button's background, because an earlier selected
            // cell may have changed it.
            this.swatchButton.setBackground(getBackground());
            focused2 = focused;
        }
        if (focused2) {
            g.setColor(getForeground());
            g.drawRect(r.x, r.y, r.width, r.height);
        }
        this.renderer.setColor(c);
        // The button is drawn 2 pixels in from the cell's corner and 3 pixels smaller each way,
        // leaving room for the outline drawn at the cell edge.
        SwingUtilities.paintComponent(g, this.swatchButton, this, r.x + 2, r.y + 2, r.width - 3, r.height - 3);
    }

    @Override // javax.swing.JComponent
    public Dimension getMinimumSize() {
        Insets insets = getInsets();
        Dimension result = new Dimension(insets.left + insets.right, insets.top + insets.bottom);
        int count = getModel().getSize();
        // Rows round up. With altPath false, 10 colors in 4 columns give 3 rows, so the height is
        // the insets plus 3 cell heights plus 2 gaps, and the width is the insets plus 4 cell
        // widths plus 3 gaps.
        int rows = (int) Math.ceil((double) count / this.columnCount);
        result.height += rows * this.cellHeight;
        result.width += this.columnCount * this.cellWidth;
        int gapCount = rows;
        if (!ConfigStore.altPath) {
            if (gapCount > 1) {
                result.height += (rows - 1) * this.gap;
            }
            gapCount = this.columnCount;
        }
        if (gapCount > 0) {
            result.width += (this.columnCount - 1) * this.gap;
        }
        return result;
    }

    @Override // javax.swing.JComponent
    public Dimension getPreferredSize() {
        // Preferred and minimum sizes are the same, so the grid is laid out at its exact cell
        // size.
        return getMinimumSize();
    }

    public ComboBoxModel getModel() {
        return this.model;
    }

    // Returns the palette color whose cell contains the given point, or null.
    Color colorAt(int x, int y) {
        boolean altPath = ConfigStore.altPath;
        boolean earlyExit = ConfigStore.earlyExit;
        Insets insets = getInsets();
        // Repeats the cell walk of paintComponent, including its start one row above the top
        // inset, so a hit test matches the drawn cells.
        Rectangle r = new Rectangle(insets.top, insets.left, this.cellWidth, this.cellHeight);
        r.x = insets.left;
        r.y = insets.top - this.cellHeight;
        r.y -= this.gap;
        int i = 0;
        while (i < this.model.getSize()) {
            int column = i % this.columnCount;
            boolean comp = column != 0;
            if (!altPath) {
                if (column != 0) {
                    r.x += this.cellWidth + this.gap;
                } else {
                    r.x = insets.left;
                    r.y += this.cellHeight + this.gap;
                    if (earlyExit) {
                        r.x += this.cellWidth + this.gap;
                    }
                }
                // The first cell containing the point wins; points in gaps or past the last cell
                // fall through to null.
                comp = r.contains(x, y);
                if (comp) {
                    return (Color) getModel().getElementAt(i);
                }
                i++;
                comp = earlyExit;
            }
            if (comp) {
                break;
            }
        }
        return null;
    }

    public void addActionListener(ActionListener listener) {
        this.listeners.add(listener);
    }

    protected void fireActionPerformed() {
        boolean earlyExit = ConfigStore.earlyExit;
        // Listeners are copied into an array first, so one that registers another during the
        // callback does not disturb this pass.
        if (!this.listeners.isEmpty()) {
            // The event's source is this panel and its command string is empty.
            ActionEvent e = new ActionEvent(this, 42, "");
            ActionListener[] listenerArray = new ActionListener[this.listeners.size()];
            this.listeners.toArray(listenerArray);
            for (int i = 0; i < listenerArray.length; i++) {
                listenerArray[i].actionPerformed(e);
                if (earlyExit) {
                    return;
                }
            }
        }
    }
}
