// Stand-in for the host IDE's asynchronous JDI reads; holds only what this project calls.
package com.intellij.debugger.impl;

import com.intellij.openapi.diagnostic.Logger;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.Value;

import java.util.concurrent.CompletableFuture;

public final class DebuggerUtilsAsync {
  private DebuggerUtilsAsync() { }

  public static CompletableFuture<Value> getStaticValue(ClassType type, Field field) {
    return CompletableFuture.supplyAsync(() -> type.getValue(field));
  }

  public static CompletableFuture<Value> getValue(ObjectReference reference, Field field) {
    return CompletableFuture.supplyAsync(() -> reference.getValue(field));
  }

  public static <T> T logError(Throwable e) {
    Logger.getInstance(DebuggerUtilsAsync.class).error(e);
    return null;
  }
}
