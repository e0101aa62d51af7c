// Stand-in for the host IDE's agent stack decoding; holds only what this project calls.
package com.intellij.debugger.engine;

import com.intellij.debugger.jdi.VirtualMachineProxyImpl;
import com.intellij.debugger.memory.utils.StackFrameItem;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class AsyncStacksUtils {
  private AsyncStacksUtils() { }

  /** Frames written by the agent one after another until the end: class name (UTF), method name (UTF), line (int). */
  public static List<StackFrameItem> parseAgentAsyncStackTrace(DataInputStream stream, VirtualMachineProxyImpl vm) throws IOException {
    List<StackFrameItem> frames = new ArrayList<>();
    while (stream.available() > 0) {
      frames.add(new StackFrameItem(stream.readUTF(), stream.readUTF(), stream.readInt()));
    }
    return frames;
  }
}
