// Stand-in for the host IDE's file editor; holds only what this project calls.
package com.intellij.openapi.fileEditor;

public interface FileEditor {
}
