package com.intellij.debugger.jvm.advanced.java.instrumentation;

/** Takes five steps, each through one line that a breakpoint may watch, then waits for a line on its input. */
public class InstrumentedDebuggee {
  public static void main(String[] args) throws Exception {
    for (int i = 0; i < 5; i++) {
      step(i, "v" + i);
    }
    System.in.read();
  }

  static void step(int x, String s) {
    int y = x * 2;
    System.out.println(s + " " + y);
  }
}
