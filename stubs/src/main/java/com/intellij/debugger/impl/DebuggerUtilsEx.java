// Stand-in for the host IDE's debugger utilities; holds only what this project calls.
package com.intellij.debugger.impl;

import com.intellij.debugger.SourcePosition;
import com.intellij.debugger.engine.evaluation.CodeFragmentFactory;
import com.intellij.debugger.engine.evaluation.EvaluationContext;
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl;
import com.intellij.debugger.engine.evaluation.TextWithImports;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.impl.XSourcePositionImpl;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.Value;

import java.util.List;

public final class DebuggerUtilsEx {
  private static CodeFragmentFactory ourCodeFragmentFactory;

  private DebuggerUtilsEx() { }

  public static List<Method> declaredMethodsByName(ReferenceType type, String name) {
    return type.methodsByName(name);
  }

  public static List<Value> getArgumentValues(StackFrame frame) {
    return frame.getArgumentValues();
  }

  public static XSourcePosition toXSourcePosition(SourcePosition position) {
    VirtualFile file = position.getFile() == null ? null : position.getFile().getVirtualFile();
    if (file == null) return null;
    return XSourcePositionImpl.create(file, position.getLine());
  }

  public static ArrayReference mirrorOfArray(ArrayType arrayType, List<? extends Value> values, EvaluationContext context) throws Exception {
    ArrayReference array = ((EvaluationContextImpl)context).computeAndKeep(() -> arrayType.newInstance(values.size()));
    array.setValues(values);
    return array;
  }

  public static StringReference mirrorOfString(String value, EvaluationContext context) throws Exception {
    return ((EvaluationContextImpl)context).computeAndKeep(() -> ((EvaluationContextImpl)context).getDebugProcess().getVirtualMachineProxy().mirrorOf(value));
  }

  /** The factory that a test or example supplies for Java code. */
  public static void setCodeFragmentFactory(CodeFragmentFactory factory) {
    ourCodeFragmentFactory = factory;
  }

  public static CodeFragmentFactory getCodeFragmentFactory(PsiElement context, FileType fileType) {
    return ourCodeFragmentFactory;
  }

  public static CodeFragmentFactory findAppropriateCodeFragmentFactory(TextWithImports text, PsiElement context) {
    return ourCodeFragmentFactory;
  }
}
