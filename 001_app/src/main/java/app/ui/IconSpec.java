package app.ui;

import java.net.URL;

import javax.swing.Icon;

/**
 * Pairs an <code>Icon</code> with the URL it was
 * created from; either may be <code>null</code>.
 */
public class IconSpec {
  /**
   * Ctor. taking an image icon and the original
   * resource URL
   */
  public IconSpec(Icon i, URL u) {
    icon = i;
    url = u;
  }
  
  /**
   * Returns the <code>Icon</code> value. If not
   * set, the icon will be <code>null</code>
   */
  public Icon getIcon() {
    return icon;
  }
  
  /**
   * Returns the URL; if not set, it will
   * be <code>null</code>
   */
  public URL getUrl() {
    return url;
  }
  
  /**
   * Returns <code>true</code> if both the URL and
   * the icon are <code>null</code> (meaning no icon
   * has been set)
   */
  public boolean isEmpty() {
    return (url == null && icon == null);
  }
  
  /**
   * Compares by URL when both have one,
   * by icon when neither has one
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    
    boolean b = false;
    if (o != null && getClass() == o.getClass()) {
      IconSpec i = (IconSpec) o;
      // URLs are compared by their external-form strings, which avoids URL.equals and its possible
      // host-name lookup.
      if (url != null && i.url != null) {
        b = url.toExternalForm().equals (i.url.toExternalForm());
      }
      else if (url == null && i.url == null) {
        // Without URLs the icons decide equality; a spec with a URL never equals one without.
        b = icon == null ? i.icon == null : icon.equals(i.icon);
      }
    }
    return b;
  }

  /**
   * Returns a hash code of the URL when there is one,
   * otherwise of the icon, as equals compares them
   */
  public int hashCode() {
    if (url != null) {
      return url.toExternalForm().hashCode();
    }
    return (icon == null) ? 0 : icon.hashCode();
  }
  
  private Icon icon;
  private URL url;
  public static int count;
}
