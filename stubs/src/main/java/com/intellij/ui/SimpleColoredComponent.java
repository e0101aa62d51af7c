// Stand-in for the host IDE's coloured text component; holds only what this project calls.
package com.intellij.ui;

import javax.swing.JComponent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

/** Paints its fragments one after another, each in its attributes' style and colour. */
public class SimpleColoredComponent extends JComponent implements ColoredTextContainer {
  private final List<String> myFragments = new ArrayList<>();
  private final List<SimpleTextAttributes> myAttributes = new ArrayList<>();

  @Override
  public void append(String fragment, SimpleTextAttributes attributes) {
    myFragments.add(fragment);
    myAttributes.add(attributes);
  }

  public void clear() {
    myFragments.clear();
    myAttributes.clear();
  }

  @Override
  public String toString() {
    return String.join("", myFragments);
  }

  @Override
  public Dimension getPreferredSize() {
    // Measures all text in the base font, so bold or italic fragments can paint wider than this
    // size, unlike the IDE's component, which measures each fragment in its own font.
    FontMetrics metrics = getFontMetrics(getBaseFont());
    return new Dimension(metrics.stringWidth(toString()) + 4, metrics.getHeight() + 2);
  }

  private Font getBaseFont() {
    Font font = getFont();
    return font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 12);
  }

  @Override
  protected void paintComponent(Graphics g) {
    if (isOpaque()) {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    int x = 2;
    for (int i = 0; i < myFragments.size(); i++) {
      Font font = getBaseFont().deriveFont(myAttributes.get(i).getStyle());
      Color color = myAttributes.get(i).getFgColor();
      g.setFont(font);
      g.setColor(color != null ? color : getForeground());
      FontMetrics metrics = g.getFontMetrics();
      g.drawString(myFragments.get(i), x, metrics.getAscent() + 1);
      x += metrics.stringWidth(myFragments.get(i));
    }
  }
}
