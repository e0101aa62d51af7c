// Stand-in for the host IDE's message bundle; holds only what this project calls.
package com.intellij;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class DynamicBundle {
  private final Class<?> myBundleClass;
  private final String myPathToBundle;

  public DynamicBundle(Class<?> bundleClass, String pathToBundle) {
    myBundleClass = bundleClass;
    myPathToBundle = pathToBundle;
  }

  public String getMessage(String key, Object... params) {
    String pattern = ResourceBundle.getBundle(myPathToBundle, Locale.ROOT, myBundleClass.getClassLoader()).getString(key);
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
