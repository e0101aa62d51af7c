// Stand-in for the host IDE's toolbar layout strategy; holds only what this project calls.
package com.intellij.openapi.actionSystem.toolbarLayout;

public interface ToolbarLayoutStrategy {
  ToolbarLayoutStrategy NOWRAP_STRATEGY = new ToolbarLayoutStrategy() { };
}
