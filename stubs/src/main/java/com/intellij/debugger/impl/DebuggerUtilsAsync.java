// Stand-in for the host IDE's asynchronous JDI reads; holds only what this project calls.
package com.intellij.debugger.impl;

import com.intellij.openapi.diagnostic.Logger;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.Value;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public final class DebuggerUtilsAsync {
  private DebuggerUtilsAsync() { }

  /** Read on the calling thread, the manager thread, so that what follows the read runs there too. */
  public static CompletableFuture<Value> getStaticValue(ClassType type, Field field) {
    return read(() -> type.getValue(field));
  }

  public static CompletableFuture<Value> getValue(ObjectReference reference, Field field) {
    return read(() -> reference.getValue(field));
  }

  private static CompletableFuture<Value> read(Supplier<Value> reader) {
    try {
      return CompletableFuture.completedFuture(reader.get());
    }
    catch (RuntimeException e) {
      return CompletableFuture.failedFuture(e);
    }
  }

  public static <T> T logError(Throwable e) {
    Logger.getInstance(DebuggerUtilsAsync.class).error(e);
    return null;
  }
}
