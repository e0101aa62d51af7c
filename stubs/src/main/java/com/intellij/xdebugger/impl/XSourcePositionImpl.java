// Stand-in for the host IDE's source position; holds only what this project calls.
package com.intellij.xdebugger.impl;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XSourcePosition;

public final class XSourcePositionImpl implements XSourcePosition {
  private final VirtualFile myFile;
  private final int myLine;

  private XSourcePositionImpl(VirtualFile file, int line) {
    myFile = file;
    myLine = line;
  }

  /** A position at the start of the 0-based line. */
  public static XSourcePositionImpl create(VirtualFile file, int line) {
    return new XSourcePositionImpl(file, line);
  }

  @Override
  public int getLine() {
    return myLine;
  }

  @Override
  public int getOffset() {
    return -1;
  }

  @Override
  public VirtualFile getFile() {
    return myFile;
  }
}
