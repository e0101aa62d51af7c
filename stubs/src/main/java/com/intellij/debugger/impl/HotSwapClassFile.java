// Stand-in for the host IDE's class file for hot swap; holds only what this project calls.
package com.intellij.debugger.impl;

import java.io.File;

public class HotSwapClassFile {
  public final File file;

  public HotSwapClassFile(File file) {
    this.file = file;
  }
}
