// Stand-in for the host IDE's text with imports; holds only what this project calls.
package com.intellij.debugger.engine.evaluation;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.xdebugger.XExpression;

import java.util.Objects;

public class TextWithImportsImpl implements TextWithImports {
  private final CodeFragmentKind myKind;
  private final String myText;
  private final String myImports;
  private final FileType myFileType;

  public TextWithImportsImpl(CodeFragmentKind kind, String text, String imports, FileType fileType) {
    myKind = kind;
    myText = text;
    myImports = imports;
    myFileType = fileType;
  }

  /** Null for no expression; an expression's custom info holds its imports. */
  public static TextWithImportsImpl fromXExpression(XExpression expression) {
    if (expression == null) return null;
    String imports = expression.getCustomInfo() == null ? "" : expression.getCustomInfo();
    // The kind here is always EXPRESSION and the file type null. The IDE's class picks CODE_BLOCK
    // for a code-fragment mode and takes the file type from the expression's language.
    return new TextWithImportsImpl(CodeFragmentKind.EXPRESSION, expression.getExpression(), imports, null);
  }

  @Override
  public String getText() {
    return myText;
  }

  @Override
  public String getImports() {
    return myImports;
  }

  @Override
  public CodeFragmentKind getKind() {
    return myKind;
  }

  @Override
  public FileType getFileType() {
    return myFileType;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TextWithImportsImpl && ((TextWithImportsImpl)o).myText.equals(myText) && ((TextWithImportsImpl)o).myImports.equals(myImports);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myText, myImports);
  }

  @Override
  public String toString() {
    return myText;
  }
}
