// Stand-in for the host IDE's code style settings manager; holds only what this project calls.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;

/** One set of settings, which every project shares. */
public class CodeStyleSettingsManager {
  private static final CodeStyleSettingsManager instance = new CodeStyleSettingsManager();
  private final CodeStyleSettings settings = new CodeStyleSettings();

  public static CodeStyleSettingsManager getInstance(Project project) {
    return instance;
  }

  public CodeStyleSettings getCurrentSettings() {
    return settings;
  }
}
