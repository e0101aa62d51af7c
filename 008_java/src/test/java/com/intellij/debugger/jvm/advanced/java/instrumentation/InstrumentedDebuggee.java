package com.intellij.debugger.jvm.advanced.java.instrumentation;

import java.util.concurrent.locks.LockSupport;

/**
 * Takes two rounds of five steps, each through one line that a breakpoint may watch, each followed by a wait for a line
 * on its input; meanwhile a thread stays parked inside {@code parked}.
 */
public class InstrumentedDebuggee {
  public static void main(String[] args) throws Exception {
    Thread parked = new Thread(InstrumentedDebuggee::parked, "parked");
    parked.setDaemon(true);
    parked.start();
    for (int round = 0; round < 2; round++) {
      for (int i = 0; i < 5; i++) {
        step(i, "v" + i);
      }
      System.in.read();
    }
  }

  static void step(int x, String s) {
    int y = x * 2;
    System.out.println(s + " " + y);
  }

  static void parked() {
    while (true) {
      LockSupport.park();
    }
  }
}
