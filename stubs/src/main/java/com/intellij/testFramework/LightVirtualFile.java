// Stand-in for the host IDE's in-memory file; holds only what this project calls.
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;

public class LightVirtualFile extends VirtualFile {
  private final CharSequence myContent;

  public LightVirtualFile(String name, CharSequence content) {
    super("/" + name, true);
    myContent = content;
  }

  @Override
  public CharSequence getContent() {
    return myContent;
  }
}
