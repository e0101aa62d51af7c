// Stand-in for the host IDE's icon set; holds only what this project calls.
package com.intellij.icons;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public final class AllIcons {
  /**
   * These icons are drawn in code and are not the IntelliJ image resources, so their look and
   * colours are only rough shapes.
   */
  public static final class Debugger {
    /** A 12x12 orange disc, the breakpoint that does not suspend. */
    public static final Icon Db_no_suspend_breakpoint = new Icon() {
      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(new Color(0xF2A60D));
        g2.fillOval(x + 1, y + 1, 10, 10);
        g2.dispose();
      }

      @Override
      public int getIconWidth() {
        return 12;
      }

      @Override
      public int getIconHeight() {
        return 12;
      }
    };

    /** A 16x16 stack of three bars, a stack frame list. */
    public static final Icon Frame = new ImageIcon(bars());

    private static Image bars() {
      BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = image.createGraphics();
      g2.setColor(Color.GRAY);
      for (int i = 0; i < 3; i++) {
        g2.fillRect(2, 3 + 4 * i, 12, 2);
      }
      g2.dispose();
      return image;
    }
  }

  public static final class General {
    /** A 16x16 cross. */
    public static final Icon Close = new Icon() {
      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setColor(Color.GRAY);
        g2.setStroke(new BasicStroke(1.5f));
        g2.drawLine(x + 4, y + 4, x + 12, y + 12);
        g2.drawLine(x + 12, y + 4, x + 4, y + 12);
        g2.dispose();
      }

      @Override
      public int getIconWidth() {
        return 16;
      }

      @Override
      public int getIconHeight() {
        return 16;
      }
    };
  }
}
