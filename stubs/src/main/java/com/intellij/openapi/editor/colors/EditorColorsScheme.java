// Stand-in for the host IDE's colour scheme; holds only what this project calls.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/** Font and colours; a font size change is told to the property listeners as "fontSize". */
public class EditorColorsScheme {
  private final PropertyChangeSupport myListeners = new PropertyChangeSupport(this);
  private float myFontSize = 13f;

  public String getEditorFontName() {
    return Font.MONOSPACED;
  }

  public float getEditorFontSize2D() {
    return myFontSize;
  }

  public void setEditorFontSize(float fontSize) {
    float old = myFontSize;
    myFontSize = fontSize;
    myListeners.firePropertyChange("fontSize", old, fontSize);
  }

  public Font getFont() {
    return new Font(getEditorFontName(), Font.PLAIN, 1).deriveFont(myFontSize);
  }

  public Color getDefaultBackground() {
    return Color.WHITE;
  }

  public Color getDefaultForeground() {
    return Color.BLACK;
  }

  public TextAttributes getAttributes(TextAttributesKey key) {
    return key.getDefaultAttributes();
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    myListeners.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    myListeners.removePropertyChangeListener(listener);
  }
}
