// Stand-in for the host IDE's text with imports; holds only what this project calls.
package com.intellij.debugger.engine.evaluation;

import com.intellij.openapi.fileTypes.FileType;

public interface TextWithImports {
  String getText();

  String getImports();

  CodeFragmentKind getKind();

  FileType getFileType();
}
