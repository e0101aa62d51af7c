// Stand-in for the host IDE's console view; holds only what this project calls.
package com.intellij.execution.impl;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.filters.InputFilter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds its text: printed chunks pass the input filters, and each completed line passes the message filters,
 * whose result items are kept as the console's hyperlinks.
 */
public class ConsoleViewImpl implements ConsoleView {
  private final Project myProject;
  private final StringBuilder myText = new StringBuilder();
  private final List<InputFilter> myInputFilters = new ArrayList<>();
  private final List<Filter> myFilters = new ArrayList<>();
  private final List<Filter.ResultItem> myHyperlinks = new ArrayList<>();
  private int myFilteredUpTo;
  private JTextArea myTextArea;

  public ConsoleViewImpl(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }

  public Editor getEditor() {
    // This always returns null; the IntelliJ console returns its editor once its component has
    // been built.
    return null;
  }

  public void addInputFilter(InputFilter filter) {
    myInputFilters.add(filter);
  }

  public synchronized String getText() {
    return myText.toString();
  }

  public synchronized List<Filter.ResultItem> getHyperlinks() {
    return new ArrayList<>(myHyperlinks);
  }

  @Override
  public synchronized void print(String text, ConsoleViewContentType contentType) {
    List<Pair<String, ConsoleViewContentType>> chunks = List.of(new Pair<>(text, contentType));
    for (InputFilter filter : myInputFilters) {
      List<Pair<String, ConsoleViewContentType>> filtered = new ArrayList<>();
      for (Pair<String, ConsoleViewContentType> chunk : chunks) {
        List<Pair<String, ConsoleViewContentType>> result = filter.applyFilter(chunk.first, chunk.second);
        if (result == null) filtered.add(chunk);
        else filtered.addAll(result);
      }
      chunks = filtered;
    }
    for (Pair<String, ConsoleViewContentType> chunk : chunks) myText.append(chunk.first);
    filterCompletedLines();
    if (myTextArea != null) myTextArea.setText(myText.toString());
  }

  private void filterCompletedLines() {
    int lineEnd;
    while ((lineEnd = myText.indexOf("\n", myFilteredUpTo)) >= 0) {
      String line = myText.substring(myFilteredUpTo, lineEnd + 1);
      myFilteredUpTo = lineEnd + 1;
      for (Filter filter : myFilters) {
        Filter.Result result = filter.applyFilter(line, myFilteredUpTo);
        if (result != null) myHyperlinks.addAll(result.getResultItems());
      }
    }
  }

  @Override
  public synchronized void clear() {
    myText.setLength(0);
    myHyperlinks.clear();
    myFilteredUpTo = 0;
  }

  @Override
  public void scrollTo(int offset) { }

  @Override
  public void attachToProcess(ProcessHandler processHandler) {
    processHandler.addProcessListener(new ProcessListener() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        print(event.getText(), ConsoleViewContentType.getConsoleViewType(outputType));
      }
    });
  }

  @Override
  public void setOutputPaused(boolean value) { }

  @Override
  public boolean isOutputPaused() {
    return false;
  }

  @Override
  public boolean hasDeferredOutput() {
    return false;
  }

  @Override
  public void performWhenNoDeferredOutput(Runnable runnable) {
    runnable.run();
  }

  @Override
  public void setHelpId(String helpId) { }

  @Override
  public synchronized void addMessageFilter(Filter filter) {
    myFilters.add(filter);
  }

  @Override
  public void printHyperlink(String hyperlinkText, HyperlinkInfo info) {
    print(hyperlinkText, ConsoleViewContentType.NORMAL_OUTPUT);
  }

  @Override
  public synchronized int getContentSize() {
    return myText.length();
  }

  @Override
  public boolean canPause() {
    return false;
  }

  @Override
  public AnAction[] createConsoleActions() {
    return new AnAction[0];
  }

  @Override
  public void allowHeavyFilters() { }

  @Override
  public synchronized JComponent getComponent() {
    if (myTextArea == null) myTextArea = new JTextArea(myText.toString());
    return new JScrollPane(myTextArea);
  }

  @Override
  public JComponent getPreferredFocusableComponent() {
    return myTextArea;
  }

  @Override
  public void dispose() { }
}
