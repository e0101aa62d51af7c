// Stand-in for the host IDE's compiled class; holds only what this project calls.
package com.intellij.openapi.compiler;

public interface ClassObject {
  String getClassName();

  byte[] getContent();

  String getPath();
}
