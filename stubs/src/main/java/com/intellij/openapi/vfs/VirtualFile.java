// Stand-in for the host IDE's virtual file; holds only what this project calls.
package com.intellij.openapi.vfs;

public class VirtualFile {
  private final boolean writable;

  public VirtualFile(boolean writable) {
    this.writable = writable;
  }

  public boolean isWritable() {
    return writable;
  }

  public String getName() {
    return "";
  }

  public String getPath() {
    return getName();
  }

  /** The text a document of this file starts with. */
  public CharSequence getContent() {
    return "";
  }
}
