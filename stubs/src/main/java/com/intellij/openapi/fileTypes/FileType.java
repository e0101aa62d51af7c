// Stand-in for the host IDE's file type; holds only what this project calls.
package com.intellij.openapi.fileTypes;

public interface FileType {
  String getName();
}
