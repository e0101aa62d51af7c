// Stand-in for the host IDE's process output types; holds only what this project calls.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public class ProcessOutputType extends Key<Object> {
  public static final ProcessOutputType STDOUT = new ProcessOutputType("stdout", null);
  public static final ProcessOutputType STDERR = new ProcessOutputType("stderr", null);
  public static final ProcessOutputType SYSTEM = new ProcessOutputType("system", null);

  private final ProcessOutputType myBaseType;

  /** A type with a base, e.g. a coloured stdout, counts as its base type. */
  public ProcessOutputType(String name, ProcessOutputType baseType) {
    super(name);
    myBaseType = baseType;
  }

  public ProcessOutputType getBaseOutputType() {
    return myBaseType == null ? this : myBaseType;
  }

  public static boolean isStdout(Key<?> key) {
    return key instanceof ProcessOutputType && ((ProcessOutputType)key).getBaseOutputType() == STDOUT;
  }

  public static boolean isStderr(Key<?> key) {
    return key instanceof ProcessOutputType && ((ProcessOutputType)key).getBaseOutputType() == STDERR;
  }
}
