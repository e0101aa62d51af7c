// Stand-in for the host IDE's debugger agent (the java agent loaded into the debuggee); holds only what this project calls.
package com.intellij.rt.debugger.agent;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.instrument.Instrumentation;
import java.util.Properties;

/** Started by -javaagent with the path of the debugger's properties file as its argument. */
public final class DebuggerAgent {
  /**
   * The version of the breakpoint instrumentation contract (the system property below plays an agent of another
   * version), and the oldest debugger version it works with.
   */
  public static int BREAKPOINT_INSTRUMENTATION_CURRENT_VERSION = Integer.getInteger("debugger.agent.breakpoint.instrumentation.version", 8);
  public static int BREAKPOINT_INSTRUMENTATION_MIN_VERSION = 8;

  private DebuggerAgent() { }

  public static void premain(String args, Instrumentation instrumentation) throws IOException {
    Properties properties = new Properties();
    if (args != null && !args.isEmpty()) {
      try (Reader reader = new FileReader(args)) {
        properties.load(reader);
      }
    }
    if (Boolean.getBoolean("debugger.agent.enable.log.capture")) {
      LogCaptureStorage.install(Boolean.parseBoolean(properties.getProperty("logCaptureBatchingEnabled", "false")),
                                Long.parseLong(properties.getProperty("logCaptureBatchingFlushPeriod", "100")),
                                Integer.parseInt(properties.getProperty("logCaptureBatchingBufferSize", "65536")));
    }
    InstrumentationBreakpointTransformer.install(instrumentation);
  }
}
