// Stand-in for the host IDE's frontend line breakpoint; holds only what this project calls.
package com.intellij.platform.debugger.impl.frontend;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.MarkupModelImpl;
import com.intellij.openapi.editor.markup.HighlighterLayer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.debugger.impl.rpc.XBreakpointId;
import com.intellij.platform.debugger.impl.shared.proxy.XBreakpointAttachment;
import com.intellij.platform.debugger.impl.shared.proxy.XLineBreakpointProxy;
import com.intellij.platform.debugger.impl.shared.proxy.XLineBreakpointTypeProxy;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.SuspendPolicy;
import com.intellij.xdebugger.breakpoints.XLineBreakpointVerticalPlacement;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.impl.XSourcePositionImpl;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A line breakpoint whose line follows the edits of its file through a line highlighter. */
public class FrontendXLineBreakpointProxy implements XLineBreakpointProxy {
  private final Project myProject;
  private final XBreakpointId myId;
  private final XLineBreakpointTypeProxy myType;
  private final VirtualFile myFile;
  private final SuspendPolicy mySuspendPolicy;
  private final CoroutineScope myScope;
  private final RangeHighlighter myHighlighter;
  private final List<XBreakpointAttachment> myAttachments = new CopyOnWriteArrayList<>();
  private final int myLine;
  private XLineBreakpointVerticalPlacement myPlacement;
  private XExpression myLogExpression;
  private boolean myLogExpressionEnabled;

  public FrontendXLineBreakpointProxy(Project project, XBreakpointId id, XLineBreakpointTypeProxy type, VirtualFile file, int line,
                                      XLineBreakpointVerticalPlacement placement, SuspendPolicy suspendPolicy, CoroutineScope scope) {
    myProject = project;
    myId = id;
    myType = type;
    myFile = file;
    myLine = line;
    myPlacement = placement;
    mySuspendPolicy = suspendPolicy;
    myScope = scope;
    Document document = FileDocumentManager.getInstance().getDocument(file);
    int start = document.getLineStartOffset(line);
    myHighlighter = new MarkupModelImpl(document).addRangeHighlighter(start, start, HighlighterLayer.ADDITIONAL_SYNTAX, null, HighlighterTargetArea.LINES_IN_RANGE);
  }

  public void addAttachment(XBreakpointAttachment attachment) {
    myAttachments.add(attachment);
  }

  private void changed() {
    for (XBreakpointAttachment attachment : myAttachments) attachment.breakpointChanged();
  }

  /** Ends the breakpoint's scope and its highlighter. */
  public void dispose() {
    CoroutineScopeKt.cancel(myScope, null);
    myHighlighter.dispose();
  }

  @Override
  public XBreakpointId getId() {
    return myId;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public SuspendPolicy getSuspendPolicy() {
    return mySuspendPolicy;
  }

  @Override
  public VirtualFile getFile() {
    return myFile;
  }

  @Override
  public int getLine() {
    return myHighlighter.isValid() ? myHighlighter.getDocument().getLineNumber(myHighlighter.getStartOffset()) : myLine;
  }

  @Override
  public XLineBreakpointTypeProxy getType() {
    return myType;
  }

  @Override
  public XLineBreakpointVerticalPlacement getVerticalPlacement() {
    return myPlacement;
  }

  public void setVerticalPlacement(XLineBreakpointVerticalPlacement placement) {
    myPlacement = placement;
  }

  @Override
  public RangeHighlighter getHighlighter() {
    return myHighlighter.isValid() ? myHighlighter : null;
  }

  @Override
  public XSourcePosition getSourcePosition() {
    return XSourcePositionImpl.create(myFile, getLine());
  }

  @Override
  public XExpression getLogExpressionObject() {
    return myLogExpressionEnabled ? myLogExpression : null;
  }

  @Override
  public void setLogExpressionObject(XExpression expression) {
    myLogExpression = expression;
    changed();
  }

  @Override
  public XExpression getLogExpressionObjectInt() {
    return myLogExpression;
  }

  @Override
  public boolean isLogExpressionEnabled() {
    return myLogExpressionEnabled;
  }

  @Override
  public void setLogExpressionEnabled(boolean enabled) {
    myLogExpressionEnabled = enabled;
    changed();
  }

  @Override
  public XDebuggerEditorsProvider getEditorsProvider() {
    return myType.getEditorsProvider();
  }

  /**
   * This stub draws nothing and only runs the callback; the platform's breakpoint first brings its
   * highlighter and gutter icon up to date, then calls back.
   */
  @Override
  public void doUpdateUI(Runnable callback) {
    callback.run();
  }

  @Override
  public String toString() {
    return "line breakpoint " + myId.getId() + " at " + myFile.getPath() + ":" + (getLine() + 1);
  }
}
