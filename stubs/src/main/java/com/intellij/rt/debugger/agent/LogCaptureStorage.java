// Stand-in for the host IDE's debugger agent's output capture; holds only what this project calls.
package com.intellij.rt.debugger.agent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

/**
 * Records each write to System.out and System.err with the writer's stack, and hands the records to the debugger
 * packed into a string: directly through {@link #outputWritten}, where the debugger breaks, or when the debugger
 * calls {@link #packBatchedData}.
 */
public final class LogCaptureStorage {
  public static final AtomicLong EVENT_COUNTER = new AtomicLong();
  /** The last event id the debugger has consumed in sequence; the debugger writes it. */
  public static long CONFIRMED_FLUSHED_EVENT_ID = -1;

  // lock free: the debugger reads the records on a thread it stopped, and another stopped thread must hold no lock
  private static final ConcurrentLinkedQueue<Object[]> ourPending = new ConcurrentLinkedQueue<>();
  private static final AtomicInteger ourPendingBytes = new AtomicInteger();
  private static boolean ourBatched;
  private static int ourBufferSize;

  private LogCaptureStorage() { }

  static void install(boolean batched, long flushPeriodMs, int bufferSize) {
    ourBatched = batched;
    ourBufferSize = bufferSize;
    // one pack runs before any thread packs, so every class it needs is loaded: a thread stopped while loading one would
    // hold up the debugger's pack call
    StackTraceElement[] stack = new Throwable().getStackTrace();
    ourPending.add(new Object[]{1L, (byte)0, stack, new byte[0]});
    ourPending.add(new Object[]{0L, (byte)0, stack.clone(), new byte[0]});
    packBatchedData();
    System.setOut(new PrintStream(new CapturingStream(System.out, false), true));
    System.setErr(new PrintStream(new CapturingStream(System.err, true), true));
    Runtime.getRuntime().addShutdownHook(new Thread(LogCaptureStorage::flush));
    if (batched) {
      Thread flusher = new Thread(() -> {
        while (true) {
          try {
            Thread.sleep(flushPeriodMs);
          }
          catch (InterruptedException e) {
            return;
          }
          flush();
        }
      }, "LogCaptureStorage flusher");
      flusher.setDaemon(true);
      flusher.start();
    }
  }

  /** The debugger breaks here to read the packed events. */
  public static void outputWritten(String packed) {
  }

  public static void loggingBreakpointHit(int breakpointId, String message) {
    byte[] text = message.getBytes(StandardCharsets.UTF_8);
    record((byte)1, bytesOf(out -> {
      out.writeInt(breakpointId);
      out.writeInt(text.length);
      out.write(text);
    }));
  }

  private static void flush() {
    String packed = packBatchedData();
    if (packed != null) outputWritten(packed);
  }

  private static void record(byte type, byte[] content) {
    StackTraceElement[] stack = new Throwable().getStackTrace();
    int first = 0;
    while (first < stack.length && stack[first].getClassName().startsWith(LogCaptureStorage.class.getPackageName())) first++;
    ourPending.add(new Object[]{EVENT_COUNTER.getAndIncrement(), type, Arrays.copyOfRange(stack, first, stack.length), content});
    if (ourPendingBytes.addAndGet(content.length) >= ourBufferSize || !ourBatched) flush();
  }

  /**
   * The pending events as one batch, or null when there are none: int batch count, then the batch's length and its
   * GZIP bytes, which hold the stack table (each stack as class, method, line per frame) and the events (id, type,
   * stack index, async stack index, content).
   */
  public static String packBatchedData() {
    List<Object[]> events = new ArrayList<>();
    for (Object[] event = ourPending.poll(); event != null; event = ourPending.poll()) {
      events.add(event);
      ourPendingBytes.addAndGet(-((byte[])event[3]).length);
    }
    if (events.isEmpty()) return null;
    events.sort(Comparator.comparingLong(event -> (Long)event[0]));
    List<List<StackTraceElement>> stacks = new ArrayList<>();
    for (Object[] event : events) {
      List<StackTraceElement> stack = Arrays.asList((StackTraceElement[])event[2]);
      if (!stacks.contains(stack)) stacks.add(stack);
    }
    byte[] batch = bytesOf(out -> {
      try (DataOutputStream zip = new DataOutputStream(new GZIPOutputStream(out))) {
        zip.writeInt(stacks.size());
        for (List<StackTraceElement> stack : stacks) {
          byte[] frames = bytesOf(frameOut -> {
            for (StackTraceElement frame : stack) {
              frameOut.writeUTF(frame.getClassName());
              frameOut.writeUTF(frame.getMethodName());
              frameOut.writeInt(frame.getLineNumber());
            }
          });
          zip.writeInt(frames.length);
          zip.write(frames);
        }
        zip.writeInt(events.size());
        for (Object[] event : events) {
          zip.writeLong((Long)event[0]);
          zip.writeByte((Byte)event[1]);
          zip.writeInt(stacks.indexOf(Arrays.asList((StackTraceElement[])event[2])));
          zip.writeInt(-1);
          byte[] content = (byte[])event[3];
          zip.writeInt(content.length);
          zip.write(content);
        }
      }
    });
    byte[] packed = bytesOf(out -> {
      out.writeInt(1);
      out.writeInt(batch.length);
      out.write(batch);
    });
    return new String(packed, StandardCharsets.ISO_8859_1);
  }

  private interface Writer {
    void write(DataOutputStream out) throws IOException;
  }

  private static byte[] bytesOf(Writer writer) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      writer.write(out);
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return bytes.toByteArray();
  }

  /** Passes the bytes on and records them as one output event. */
  private static final class CapturingStream extends OutputStream {
    private final OutputStream myDelegate;
    private final boolean myStderr;

    CapturingStream(OutputStream delegate, boolean stderr) {
      myDelegate = delegate;
      myStderr = stderr;
    }

    @Override
    public void write(int b) throws IOException {
      write(new byte[]{(byte)b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      myDelegate.write(b, off, len);
      myDelegate.flush();
      byte[] text = Arrays.copyOfRange(b, off, off + len);
      record((byte)0, bytesOf(out -> {
        out.writeInt(text.length);
        out.write(text);
        out.writeBoolean(myStderr);
      }));
    }

    @Override
    public void flush() throws IOException {
      myDelegate.flush();
    }
  }
}
