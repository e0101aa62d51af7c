// Stand-in for the host IDE's in-memory file; holds only what this project calls.
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;

public class LightVirtualFile extends VirtualFile {
  private final String myName;
  private final CharSequence myContent;

  public LightVirtualFile(String name, CharSequence content) {
    super(true);
    myName = name;
    myContent = content;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getPath() {
    return "/" + myName;
  }

  @Override
  public CharSequence getContent() {
    return myContent;
  }

  @Override
  public String toString() {
    return "LightVirtualFile: " + getPath();
  }
}
