// Stand-in for the host IDE's editor gutter; holds only what this project calls.
package com.intellij.openapi.editor;

public interface EditorGutter {
}
