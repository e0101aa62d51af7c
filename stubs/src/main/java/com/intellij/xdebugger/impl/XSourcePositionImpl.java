// Stand-in for the host IDE's source position; holds only what this project calls.
package com.intellij.xdebugger.impl;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XSourcePosition;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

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

  /** The offset of the line's start in the file's text, or -1 when the file can't be read. */
  @Override
  public int getOffset() {
    try {
      String text = Files.readString(Path.of(myFile.getPath()));
      int offset = 0;
      for (int line = 0; line < myLine && offset >= 0; line++) offset = text.indexOf('\n', offset) + 1;
      return offset > 0 || myLine == 0 ? offset : -1;
    }
    catch (IOException e) {
      return -1;
    }
  }

  @Override
  public VirtualFile getFile() {
    return myFile;
  }
}
