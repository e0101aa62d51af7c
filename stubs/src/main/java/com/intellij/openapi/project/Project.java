// Stand-in for the host IDE's project; holds only what this project calls.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;

public interface Project extends ComponentManager {
  String getName();
}
