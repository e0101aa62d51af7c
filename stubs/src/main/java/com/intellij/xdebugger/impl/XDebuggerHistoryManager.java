// Stand-in for the host IDE's expression history; holds only what this project calls.
package com.intellij.xdebugger.impl;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** The recent expressions of each history id, newest first, without repeats. */
public class XDebuggerHistoryManager {
  private static final int MAX_RECENT = 50;
  private final Map<String, LinkedList<XExpression>> myRecent = new HashMap<>();

  public static XDebuggerHistoryManager getInstance(Project project) {
    return project.getService(XDebuggerHistoryManager.class);
  }

  public synchronized boolean addRecentExpression(String id, XExpression expression) {
    if (expression == null || expression.getExpression().isBlank()) return false;
    LinkedList<XExpression> recent = myRecent.computeIfAbsent(id, k -> new LinkedList<>());
    recent.removeIf(e -> e.getExpression().equals(expression.getExpression()));
    recent.addFirst(expression);
    if (recent.size() > MAX_RECENT) recent.removeLast();
    return true;
  }

  public synchronized List<XExpression> getRecentExpressions(String id) {
    return new ArrayList<>(myRecent.getOrDefault(id, new LinkedList<>()));
  }
}
