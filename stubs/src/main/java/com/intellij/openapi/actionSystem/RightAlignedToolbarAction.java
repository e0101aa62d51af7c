// Stand-in for the host IDE's right-aligned toolbar action marker; holds only what this project calls.
package com.intellij.openapi.actionSystem;

public interface RightAlignedToolbarAction {
}
