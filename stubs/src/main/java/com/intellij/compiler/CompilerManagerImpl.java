// Stand-in for the host IDE's compiler manager; holds only what this project calls.
package com.intellij.compiler;

import com.intellij.openapi.compiler.ClassObject;

public final class CompilerManagerImpl {
  private CompilerManagerImpl() { }

  public static class CompiledClass implements ClassObject {
    private final String myPath;
    private final String myClassName;
    private final byte[] myContent;

    public CompiledClass(String path, String className, byte[] content) {
      myPath = path;
      myClassName = className;
      myContent = content;
    }

    @Override
    public String getClassName() {
      return myClassName;
    }

    @Override
    public byte[] getContent() {
      return myContent;
    }

    @Override
    public String getPath() {
      return myPath;
    }
  }
}
