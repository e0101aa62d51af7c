// Stand-in for the host IDE's source position; holds only what this project calls.
package com.intellij.debugger;

import com.intellij.psi.PsiFile;

import java.util.function.Supplier;

public abstract class SourcePosition {
  /** The 0-based line. */
  public abstract int getLine();

  public abstract PsiFile getFile();

  public static SourcePosition createFromLine(PsiFile file, int line) {
    return createFromLine(() -> file, line);
  }

  /** A position whose file is looked up when first asked for. */
  public static SourcePosition createFromLine(Supplier<PsiFile> file, int line) {
    return new SourcePosition() {
      @Override
      public int getLine() {
        return line;
      }

      @Override
      public PsiFile getFile() {
        return file.get();
      }
    };
  }
}
