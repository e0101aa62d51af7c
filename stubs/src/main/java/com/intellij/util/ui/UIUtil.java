// Stand-in for the host IDE's UI utilities; holds only what this project calls.
package com.intellij.util.ui;

import javax.swing.UIManager;
import java.awt.Font;

public final class UIUtil {
  private UIUtil() { }

  public enum FontSize { NORMAL, SMALL }

  public enum ComponentStyle { REGULAR, SMALL }

  public static Font getLabelFont(FontSize size) {
    Font font = UIManager.getFont("Label.font");
    if (font == null) font = new Font(Font.DIALOG, Font.PLAIN, 12);
    return size == FontSize.SMALL ? font.deriveFont(font.getSize2D() - 2) : font;
  }
}
