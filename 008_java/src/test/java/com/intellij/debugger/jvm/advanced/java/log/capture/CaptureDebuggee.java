package com.intellij.debugger.jvm.advanced.java.log.capture;

/** Prints from two call sites and to stderr, then waits for a line on its input. */
public class CaptureDebuggee {
  public static void main(String[] args) throws Exception {
    for (int i = 0; i < 2; i++) {
      greet();
    }
    System.out.println("second site");
    Thread.sleep(300);
    System.err.println("to stderr");
    System.in.read();
  }

  static void greet() {
    System.out.println("hello");
  }
}
