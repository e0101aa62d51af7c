// Stand-in for the host IDE's virtual file; holds only what this project calls.
package com.intellij.openapi.vfs;

/** A file by its path, writable or read-only. */
public class VirtualFile {
  private final String path;
  private final boolean writable;

  public VirtualFile(boolean writable) {
    this("", writable);
  }

  public VirtualFile(String path, boolean writable) {
    this.path = path;
    this.writable = writable;
  }

  public boolean isWritable() {
    return writable;
  }

  public String getPath() {
    return path;
  }

  public String getName() {
    return path.substring(path.lastIndexOf('/') + 1);
  }
}
