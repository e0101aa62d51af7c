// Stand-in for the host IDE's compiling evaluator; holds only what this project calls.
package com.intellij.debugger.ui.impl.watch;

import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl;
import com.intellij.openapi.compiler.ClassObject;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Method;
import com.sun.jdi.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class CompilingEvaluator {
  /** Defines each class in the class loader through ClassLoader.defineClass, the named class last. */
  public static void defineClassesForEvaluation(Collection<? extends ClassObject> classes, EvaluationContextImpl context, DebugProcessImpl process,
                                                ClassLoaderReference classLoader, String mainClassName, boolean isKotlin) throws Exception {
    // The classes go straight into the given loader, whereas IntelliJ's evaluator first creates a
    // class loader of its own for them; isKotlin is ignored here.
    ClassType loaderClass = (ClassType)process.findClass(context, "java.lang.ClassLoader", null);
    Method defineClass = loaderClass.concreteMethodByName("defineClass", "(Ljava/lang/String;[BII)Ljava/lang/Class;");
    ArrayType byteArrayType = (ArrayType)process.findClass(context, "byte[]", null);
    List<ClassObject> ordered = new ArrayList<>(classes);
    ordered.sort((a, b) -> Boolean.compare(a.getClassName().equals(mainClassName), b.getClassName().equals(mainClassName)));
    for (ClassObject classObject : ordered) {
      byte[] content = classObject.getContent();
      ArrayReference bytes = context.computeAndKeep(() -> byteArrayType.newInstance(content.length));
      List<Value> values = new ArrayList<>(content.length);
      for (byte b : content) values.add(process.getVirtualMachineProxy().getVirtualMachine().mirrorOf(b));
      bytes.setValues(values);
      List<Value> args = List.of(process.getVirtualMachineProxy().mirrorOf(classObject.getClassName()), bytes,
                                 process.getVirtualMachineProxy().getVirtualMachine().mirrorOf(0),
                                 process.getVirtualMachineProxy().getVirtualMachine().mirrorOf(content.length));
      classLoader.invokeMethod(context.getSuspendContext().getThread().getThreadReference(), defineClass, args, com.sun.jdi.ObjectReference.INVOKE_SINGLE_THREADED);
    }
  }
}
