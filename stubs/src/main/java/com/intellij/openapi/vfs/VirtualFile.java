// Stand-in for the host IDE's virtual file; holds only what this project calls.
package com.intellij.openapi.vfs;

public abstract class VirtualFile {
  public abstract String getName();

  public abstract String getPath();
}
