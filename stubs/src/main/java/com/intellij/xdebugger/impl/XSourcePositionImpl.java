// Stand-in for the host IDE's source position; holds only what this project calls.
package com.intellij.xdebugger.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XSourcePosition;

public final class XSourcePositionImpl implements XSourcePosition {
  private final VirtualFile myFile;
  private final int myLine;
  private final int myOffset;

  private XSourcePositionImpl(VirtualFile file, int line, int offset) {
    myFile = file;
    myLine = line;
    myOffset = offset;
  }

  /** Null without a file or for an offset outside its document. */
  public static XSourcePositionImpl createByOffset(VirtualFile file, int offset) {
    if (file == null) return null;
    Document document = FileDocumentManager.getInstance().getDocument(file);
    if (offset < 0 || offset > document.getTextLength()) return null;
    return new XSourcePositionImpl(file, document.getLineNumber(offset), offset);
  }

  /** At the start of the 0-based line; its offset is -1 when the line is outside the file's document. */
  public static XSourcePositionImpl create(VirtualFile file, int line) {
    if (file == null) return null;
    Document document = FileDocumentManager.getInstance().getDocument(file);
    return new XSourcePositionImpl(file, line, line >= 0 && line < document.getLineCount() ? document.getLineStartOffset(line) : -1);
  }

  @Override
  public int getLine() {
    return myLine;
  }

  @Override
  public int getOffset() {
    return myOffset;
  }

  @Override
  public VirtualFile getFile() {
    return myFile;
  }
}
