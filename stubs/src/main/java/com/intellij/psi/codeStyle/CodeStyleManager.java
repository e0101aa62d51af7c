// Stand-in for the host IDE's code formatter; holds only what this project calls.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.PsiJavaFileImpl;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lays Java out plainly: a line per statement and member, four spaces a brace level, a blank line after a
 * body, spaces around binary operators and after commas; other spaces and line breaks stay.
 */
public class CodeStyleManager {
  /**
   * Lays code out by a token pattern and fixed rules, four spaces to a brace level, unlike the
   * IDE's formatter, which follows the project's code style settings and the file's language; the
   * CodeStyleSettings of this project are not read here.
   */
  private static final Pattern TOKEN = Pattern.compile("\"[^\"\\\\\\n]*(?:\\\\.[^\"\\\\\\n]*)*\"|'[^'\\\\]*(?:\\\\.[^'\\\\]*)*'"
      + "|//.*|/\\*[\\s\\S]*?\\*/|[\\w$]+|[-+*/%&|^!=<>~?:]+|\\S");

  public static CodeStyleManager getInstance(Project project) {
    // Each call gives a new manager, where the IDE returns the project's one service.
    return new CodeStyleManager();
  }

  /**
   * Returns nothing, while the IDE's reformat returns the formatted element.
   */
  public void reformat(PsiElement element) {
    final PsiJavaFileImpl file = (PsiJavaFileImpl) element.getContainingFile();
    final TextRange range = element.getTextRange();
    final String line = file.getText().substring(file.getText().lastIndexOf('\n', range.getStartOffset() - 1) + 1);
    final String indent = line.substring(0, line.length() - line.stripLeading().length());
    file.getDocument().replaceString(range.getStartOffset(), range.getEndOffset(), format(element.getText(), indent));
    file.reparse();
  }

  private static String format(String text, String indent) {
    final StringBuilder out = new StringBuilder();
    final Matcher m = TOKEN.matcher(text);
    String prev = "";
    int depth = 0;
    int parens = 0;
    boolean operand = false;
    boolean binary = false;
    for (int last = 0; m.find(); last = m.end()) {
      final String gap = text.substring(last, m.start());
      final String token = m.group();
      int lines = gap.length() - gap.replace("\n", "").length();
      if (token.equals("}")) depth--;
      final boolean afterBinary = binary;
      binary = operand && token.matches("[-+*/%&|^!=<>]*=|[-+*/%&|^]|&&|\\|\\||->");
      if (prev.startsWith("//") || prev.equals("{") || prev.equals(";") && parens == 0 || token.equals("}")
          || prev.equals("}") && !token.matches("[;,)]|else|catch|finally")) {
        lines = Math.max(lines, prev.equals("}") && depth == 1 && !token.equals("}") ? 2 : 1);
      }
      if (lines > 0) {
        out.append("\n".repeat(Math.min(lines, 2))).append(indent).append("    ".repeat(depth));
      } else if (!prev.isEmpty() && !token.matches("[;,.)\\]]") && !prev.matches("[(\\[.@]")
          && (!gap.isEmpty() || binary || afterBinary || prev.equals(",") || token.equals("{"))) {
        out.append(' ');
      }
      out.append(token);
      if (token.equals("{")) depth++;
      parens += token.equals("(") ? 1 : token.equals(")") ? -1 : 0;
      operand = token.matches("[\\w$\"'].*|[)\\]]") && !token.matches("return|case|throw");
      prev = token;
    }
    return out.toString();
  }
}
