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

  /** The text a document of this file starts with: the file's text on disk, if it is there. */
  public CharSequence getContent() {
    try {
      return java.nio.file.Files.readString(java.nio.file.Path.of(path));
    }
    catch (java.io.IOException | RuntimeException e) {
      return "";
    }
  }
}
