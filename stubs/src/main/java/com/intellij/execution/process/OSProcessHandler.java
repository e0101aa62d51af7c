// Stand-in for the host IDE's OS process handler; holds only what this project calls.
package com.intellij.execution.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/** Reads the process's output and error line by line and passes each line on; the exit is told after the last line. */
public class OSProcessHandler extends BaseProcessHandler<Process> {
  private final List<Future<?>> myReaders = new ArrayList<>();

  public OSProcessHandler(Process process, String commandLine) {
    // The two-argument constructor fixes UTF-8 here. IntelliJ's leaves the charset unset and
    // decodes with the platform default.
    super(process, commandLine, StandardCharsets.UTF_8);
  }

  @Override
  public void startNotify() {
    super.startNotify();
    synchronized (myReaders) {
      myReaders.add(executeTask(() -> read(myProcess.getInputStream(), ProcessOutputType.STDOUT)));
      myReaders.add(executeTask(() -> read(myProcess.getErrorStream(), ProcessOutputType.STDERR)));
    }
  }

  private void read(InputStream stream, ProcessOutputType outputType) {
    try (Reader reader = new InputStreamReader(stream, myCharset)) {
      StringBuilder line = new StringBuilder();
      for (int c = reader.read(); c >= 0; c = reader.read()) {
        line.append((char)c);
        if (c == '\n') {
          notifyTextAvailable(line.toString(), outputType);
          line.setLength(0);
        }
      }
      if (line.length() > 0) notifyTextAvailable(line.toString(), outputType);
    }
    catch (IOException ignored) {
    }
  }

  @Override
  void onOsProcessTerminated(int exitCode) {
    List<Future<?>> readers;
    synchronized (myReaders) {
      readers = new ArrayList<>(myReaders);
    }
    for (Future<?> reader : readers) {
      try {
        reader.get();
      }
      catch (InterruptedException | ExecutionException ignored) {
      }
    }
    super.onOsProcessTerminated(exitCode);
  }
}
