// Stand-in for the host IDE's inter-line breakpoint extension point; holds only what this project calls.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import kotlinx.coroutines.flow.Flow;

public interface InterLineBreakpointConfigurationProvider {
  ExtensionPointName<InterLineBreakpointConfigurationProvider> EP_NAME =
    ExtensionPointName.create("com.intellij.editor.interLineBreakpointConfigurationProvider");

  String getUniqueId();

  /** The current configuration for the editor's gutter, then each change; null offers nothing. */
  Flow<InterLineBreakpointConfiguration> getConfiguration(Editor editor);
}
