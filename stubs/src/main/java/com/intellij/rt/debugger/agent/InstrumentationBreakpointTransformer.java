// Stand-in for the host IDE's debugger agent's breakpoint instrumentation; holds only what this project calls.
package com.intellij.rt.debugger.agent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asks the debugger, through {@link #requestInstrumentedInfo}, where to call compiled breakpoint fragments in each
 * class it loads or redefines, and inserts at the start of each such line a call of the fragment's entry with the
 * named locals. The debugger breaks at the static methods below; it answers a request by forcing its return value.
 */
public final class InstrumentationBreakpointTransformer implements ClassFileTransformer {
  /** Written by the debugger: false while its breakpoints are muted. */
  public static volatile boolean isUnmutedState = true;

  /** Also loads the table's array type, which the debugger mirrors its answers in. */
  private static final String[][] NO_ROWS = new String[0][];
  private static final Set<String> ourBreakpointClasses = ConcurrentHashMap.newKeySet();
  private static final Map<String, ClassInstrumentationState> ourStates = new ConcurrentHashMap<>();
  private static final ThreadLocal<Boolean> ourInCheck = ThreadLocal.withInitial(() -> false);

  /** The state of one class as the debugger reads and writes it around a hot swap. */
  public static final class ClassInstrumentationState {
    public String[][] instrumentationInfoTable = NO_ROWS;
    public int[] successfullyInstalled = new int[0];
    public String failureReport;
    public int[] failedInstrumentationIds = new int[0];
    public byte[] failedResultBytecode;
  }

  static void install(Instrumentation instrumentation) {
    instrumentation.addTransformer(new InstrumentationBreakpointTransformer());
  }

  /** The debugger returns the rows: class, method, line, fragment class, entry method, entry descriptor, local names. */
  public static String[][] requestInstrumentedInfo(String className) {
    return null;
  }

  public static void successfullyInstrumented(ClassLoader loader, int[] ids) { }

  public static void reportInstrumentationFailed(String className, int[] ids, byte[] bytecode) { }

  public static void reportIncorrectInstrumentation(String className, int id) { }

  public static void impossibleToInstrument(String className, int id) { }

  /** The debugger marks the check in progress here; events until {@link #checkIsDone} belong to the check. */
  public static boolean enterBreakpointCheck() {
    return false;
  }

  /** Called by a fragment entry: true skips the check, when breakpoints are muted or a check already runs on this thread. */
  public static boolean enterBreakpointCheckInternal() {
    if (!isUnmutedState || ourInCheck.get()) return true;
    ourInCheck.set(true);
    return enterBreakpointCheck();
  }

  public static void checkIsDone() {
    ourInCheck.set(false);
  }

  public static ClassInstrumentationState getInstrumentationState(String className) {
    return ourStates.get(className);
  }

  /** The debugger names a class, as a/b/C, to instrument on its next redefinition. */
  public static void addBreakpointClass(String className) {
    ourBreakpointClasses.add(className);
  }

  /** The debugger sets the rows to apply to a class on its next redefinition, instead of requesting them. */
  public static void setInstrumentationState(String className, String[][] table) {
    ClassInstrumentationState state = new ClassInstrumentationState();
    state.instrumentationInfoTable = table;
    ourStates.put(className, state);
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
    if (loader == null || className == null || className.startsWith("com/intellij/rt/") || className.startsWith("java/") ||
        className.startsWith("jdk/") || className.startsWith("sun/") || className.contains("$Generated$")) {
      return null;
    }
    String[][] rows;
    if (redefined != null) {
      ClassInstrumentationState given = ourStates.get(className);
      if (given == null && !ourBreakpointClasses.remove(className)) return null;
      rows = given != null ? given.instrumentationInfoTable : requestInstrumentedInfo(className);
    }
    else {
      rows = requestInstrumentedInfo(className);
    }
    if (rows == null) return null;
    ClassInstrumentationState state = new ClassInstrumentationState();
    state.instrumentationInfoTable = rows;
    ourStates.put(className, state);
    if (rows.length == 0) return redefined != null ? bytes : null;
    int[] ids = new int[rows.length];
    for (int i = 0; i < rows.length; i++) ids[i] = idOf(rows[i][3]);
    try {
      byte[] result = instrument(bytes, rows);
      state.successfullyInstalled = ids;
      successfullyInstrumented(loader, ids);
      return result;
    }
    catch (RuntimeException e) {
      state.failureReport = e.toString();
      state.failedInstrumentationIds = ids;
      reportInstrumentationFailed(className, ids, bytes);
      return null;
    }
  }

  /** The id ends the fragment class name, as in {@code Instrumentation$Generated$Condition$5}. */
  private static int idOf(String fragmentClass) {
    return Integer.parseInt(fragmentClass.substring(fragmentClass.lastIndexOf('$') + 1));
  }

  private static byte[] instrument(byte[] bytes, String[][] rows) {
    ClassReader reader = new ClassReader(bytes);
    // first pass: the slots of the named locals of each method
    Map<String, Map<String, Integer>> locals = new HashMap<>();
    reader.accept(new ClassVisitor(Opcodes.ASM9) {
      @Override
      public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        Map<String, Integer> slots = locals.computeIfAbsent(name, k -> new HashMap<>());
        return new MethodVisitor(Opcodes.ASM9) {
          @Override
          public void visitLocalVariable(String local, String localDescriptor, String localSignature, Label start, Label end, int index) {
            slots.putIfAbsent(local, index);
          }
        };
      }
    }, 0);
    ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
    reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
      @Override
      public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        List<String[]> methodRows = new ArrayList<>();
        for (String[] row : rows) {
          if (row[1].equals(name)) methodRows.add(row);
        }
        MethodVisitor visitor = super.visitMethod(access, name, descriptor, signature, exceptions);
        if (methodRows.isEmpty()) return visitor;
        return new MethodVisitor(Opcodes.ASM9, visitor) {
          @Override
          public void visitLineNumber(int line, Label start) {
            super.visitLineNumber(line, start);
            for (String[] row : methodRows) {
              if (Integer.parseInt(row[2]) != line) continue;
              Type[] types = Type.getArgumentTypes(row[5]);
              for (int i = 0; i < types.length; i++) {
                Integer slot = locals.get(name).get(row[6 + i]);
                if (slot == null) throw new IllegalStateException("No local " + row[6 + i] + " in " + name);
                super.visitVarInsn(types[i].getOpcode(Opcodes.ILOAD), slot);
              }
              super.visitMethodInsn(Opcodes.INVOKESTATIC, row[3].replace('.', '/'), row[4], row[5], false);
            }
            methodRows.removeIf(row -> Integer.parseInt(row[2]) == line);
          }
        };
      }
    }, 0);
    return writer.toByteArray();
  }
}
