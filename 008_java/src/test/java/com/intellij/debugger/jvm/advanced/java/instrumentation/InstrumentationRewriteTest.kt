/*
 * Checks the class rewriting for instrumented breakpoints without a debuggee. compileJava compiles
 * a fragment class in memory, and a rewriter from the engine adds members to it. members then
 * verifies the result with ASM and lists its members, and Loader defines the class so the added
 * fragmentEntry can be called by reflection. The first test counts calls of a condition through
 * the entry, also with a muted transformer and with the isDisabled flag set. The second test
 * checks that a logging fragment built through a constructor prints its value to stdout.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.openapi.util.registry.Registry
import com.intellij.rt.debugger.agent.InstrumentationBreakpointTransformer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.util.CheckClassAdapter
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URI
import javax.tools.FileObject
import javax.tools.ForwardingJavaFileManager
import javax.tools.JavaFileManager
import javax.tools.JavaFileObject
import javax.tools.SimpleJavaFileObject
import javax.tools.StandardJavaFileManager
import javax.tools.ToolProvider

/** Compiles one Java class with javac in memory and returns its bytes. */
fun compileJava(className: String, source: String): ByteArray {
  // getSystemJavaCompiler gives null on a runtime without javac, so these tests need a JDK.
  val compiler = ToolProvider.getSystemJavaCompiler()
  // Every class file the compiler emits is written to this one stream, so the source must compile
  // to exactly one class.
  val output = ByteArrayOutputStream()
  val sourceFile = object : SimpleJavaFileObject(URI.create("string:///$className.java"), JavaFileObject.Kind.SOURCE) {
    override fun getCharContent(ignoreEncodingErrors: Boolean) = source
  }
  val fileManager = object : ForwardingJavaFileManager<StandardJavaFileManager>(compiler.getStandardFileManager(null, null, null)) {
    override fun getJavaFileForOutput(location: JavaFileManager.Location?, name: String, kind: JavaFileObject.Kind, sibling: FileObject?) =
      object : SimpleJavaFileObject(URI.create("mem:///$name.class"), kind) {
        override fun openOutputStream() = output
      }
  }
  // -g keeps debug information. check fails the test when javac reports an error, and with no
  // writer or listener given, javac's messages go to standard error.
  check(compiler.getTask(null, fileManager, null, listOf("-g"), null, listOf(sourceFile)).call())
  return output.toByteArray()
}

class InstrumentationRewriteTest {
  /**
   * The parent loader is asked first, so the named class is defined from the bytes only because
   * the parent cannot find it. Classes the test sees, such as the agent's transformer, still link
   * through the parent.
   */
  private class Loader(private val name: String, private val bytes: ByteArray) : ClassLoader(InstrumentationRewriteTest::class.java.classLoader) {
    override fun findClass(className: String): Class<*> =
      if (className == name) defineClass(name, bytes, 0, bytes.size) else throw ClassNotFoundException(className)
  }

  private fun members(bytes: ByteArray): List<String> {
    val node = ClassNode().also { ClassReader(bytes).accept(it, 0) }
    val verification = StringWriter()
    // verify writes any problem it finds to the writer, so empty output means the rewritten
    // bytecode passed ASM's checks.
    CheckClassAdapter.verify(ClassReader(bytes), InstrumentationRewriteTest::class.java.classLoader, false, PrintWriter(verification))
    assertEquals("", verification.toString())
    // Each member is written as its access flags in decimal, then its name and descriptor, fields
    // before methods.
    return node.fields.map { "${it.access} ${it.name}${it.desc}" } + node.methods.map { "${it.access} ${it.name}${it.desc}" }
  }

  /**
   * These sums match the decimal access numbers in the member strings.
   */
  private val entryAccess = Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC or Opcodes.ACC_SYNTHETIC
  private val flagAccess = Opcodes.ACC_PRIVATE or Opcodes.ACC_STATIC or Opcodes.ACC_VOLATILE

  @Test
  fun `a conditional fragment gets an entry that skips its call when disabled or muted`() {
    val name = "Instrumentation\$Generated\$Condition\$5"
    val (bytes, descriptor) = adjustClassForInstrumentation(5, compileJava(name, """
      public class $name {
        public static int calls;
        public static boolean invoke(int x, String s) { calls++; if (s == null) throw new IllegalStateException(); return x > 3; }
      }""".trimIndent()), "invoke", BreakpointInstrumentationKind.CONDITIONAL)

    // The entry keeps the int parameter, widens the String to Object and returns void.
    assertEquals("(ILjava/lang/Object;)V", descriptor)
    // drop(1) removes the field calls. The filter removes invoke, constructors and static
    // initializers, leaving the three added members.
    assertEquals(listOf("$flagAccess isDisabledZ", "$entryAccess fragmentEntry(ILjava/lang/Object;)V",
                        "$entryAccess breakpointHit(Ljava/lang/Throwable;)V"), members(bytes).drop(1).filter { "invoke" !in it && "<" !in it })
    val fragment = Loader(name, bytes).loadClass(name)
    val entry = fragment.getMethod("fragmentEntry", Int::class.java, Any::class.java)
    val calls = fragment.getField("calls")
    // The first two calls run the condition, giving true and then false. The third makes it throw,
    // and the call still returns normally.
    entry.invoke(null, 5, "s")
    entry.invoke(null, 1, "s")
    // a throwing condition is caught and reported as a hit
    entry.invoke(null, 5, null)
    assertEquals(3, calls.get(null))

    // With the transformer muted, and later with isDisabled set, the entry returns without calling
    // invoke, so the count stays 3.
    InstrumentationBreakpointTransformer.isUnmutedState = false
    entry.invoke(null, 5, "s")
    InstrumentationBreakpointTransformer.isUnmutedState = true
    // isDisabled is private, so reflection must make it accessible before setting it.
    fragment.getDeclaredField("isDisabled").apply { isAccessible = true }.set(null, true)
    entry.invoke(null, 5, "s")
    assertEquals(3, calls.get(null))
  }

  @Test
  fun `a logging fragment built by a constructor prints its value`() {
    // The registry value makes logging fragments print to stdout. Both the value and System.out
    // are restored in finally.
    val stdout = Registry.get("debugger.logging.breakpoint.write.to.stdout")
    val out = System.out
    val printed = ByteArrayOutputStream()
    stdout.setValue("true")
    try {
      val (bytes, descriptor) = adjustClassForInstrumentationConstructorAndCall(7, compileJava("F", """
        public class F {
          private final long a;
          public F(long a) { this.a = a; }
          public Object invoke(String s) { return s + a; }
        }""".trimIndent()), "invoke", BreakpointInstrumentationKind.LOGGING)

      // The constructor's long comes first in the descriptor, then the invoke argument as Object.
      assertEquals("(JLjava/lang/Object;)V", descriptor)
      // Here drop(1) removes the field a.
      assertEquals(listOf("$flagAccess isDisabledZ", "$entryAccess fragmentEntry(JLjava/lang/Object;)V",
                          "$entryAccess breakpointHit(Ljava/lang/Throwable;)V"), members(bytes).drop(1).filter { "invoke" !in it && "<" !in it })
      System.setOut(PrintStream(printed, true))
      // The entry gets 42 for the constructor and hi for invoke, so invoke returns hi42 and that
      // is what is printed.
      Loader("F", bytes).loadClass("F").getMethod("fragmentEntry", Long::class.java, Any::class.java).invoke(null, 42L, "hi")
    }
    finally {
      System.setOut(out)
      stdout.setValue("false")
    }
    assertEquals("hi42\n", printed.toString())
  }
}
