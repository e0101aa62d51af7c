// Stand-in for the host IDE's navigation target; holds only what this project calls.
package com.intellij.pom;

public interface Navigatable {
  void navigate(boolean requestFocus);
}
