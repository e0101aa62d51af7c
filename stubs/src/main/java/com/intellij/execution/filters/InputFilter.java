// Stand-in for the host IDE's console input filter; holds only what this project calls.
package com.intellij.execution.filters;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.util.Pair;

import java.util.List;

public interface InputFilter {
  /** Null keeps the text as it is; a list replaces it. */
  List<Pair<String, ConsoleViewContentType>> applyFilter(String text, ConsoleViewContentType contentType);
}
