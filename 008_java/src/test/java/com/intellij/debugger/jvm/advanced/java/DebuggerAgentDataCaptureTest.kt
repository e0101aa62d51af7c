/*
 * Tests the debugger side of the agent's data capture. The first test packs capture batches by
 * hand in the agent's format and feeds them to consumeCapturedEvents. It then checks what a
 * registered consumer receives, how many ids the storage keeps and how many errors are logged. The
 * second test checks the parameters and properties the registered agent modifiers produce, and
 * that navigating from the console to breakpoints only leaves the parameter list empty. The format
 * is built bottom-up: stack writes frames, batch gzips a stack table with events, and the test
 * wraps the batches in a count-prefixed envelope.
 */
package com.intellij.debugger.jvm.advanced.java

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebuggerAgentParametersModifier
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.debugger.jvm.advanced.java.util.SequentialValuesStorage
import com.intellij.debugger.memory.utils.StackFrameItem
import com.intellij.execution.configurations.ParametersList
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Properties
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import java.util.zip.GZIPOutputStream

class DebuggerAgentDataCaptureTest {
  /**
   * Runs write on a DataOutputStream and returns the bytes. use closes, and so flushes, the stream
   * before the bytes are taken.
   */
  private fun bytes(write: DataOutputStream.() -> Unit): ByteArray =
    ByteArrayOutputStream().also { DataOutputStream(it).use(write) }.toByteArray()

  /**
   * Every frame gets the same class and line and differs only in its method, so a decoded stack
   * can be compared by method names alone.
   */
  private fun stack(vararg frames: String) = bytes {
    frames.forEach { writeUTF("p.C"); writeUTF(it); writeInt(1) }
  }

  /** One batch as the agent packs it: its stack table, then events of (id, stack, async stack, text). */
  private fun batch(stacks: List<ByteArray>, vararg events: List<Any>): ByteArray {
    val gzipped = ByteArrayOutputStream()
    // The gzip stream must be closed by use before the bytes are taken at the end. Closing writes
    // the archive's trailer.
    DataOutputStream(GZIPOutputStream(gzipped)).use { out ->
      out.writeInt(stacks.size)
      // Each stack is length-prefixed, and its position in the list is its id in the events: 0 is
      // frames a, b and 1 is frame c.
      stacks.forEach { out.writeInt(it.size); out.write(it) }
      out.writeInt(events.size)
      for ((id, stackId, asyncStackId, text) in events) {
        out.writeLong(id as Long)
        out.writeByte(0)
        out.writeInt(stackId as Int)
        // As the assertions show, an async stack id is appended after a null separator, for
        // example stack 0 with async 1 gives a, b, null, c. Stack id -1 gives no stack at all.
        out.writeInt(asyncStackId as Int)
        // The content holds a length-prefixed text and a false flag, which the consumer reads back
        // with readCapturedMessage. The content is then length-prefixed again inside the event.
        val content = bytes { (text as String).toByteArray().let { writeInt(it.size); write(it) }; writeBoolean(false) }
        out.writeInt(content.size)
        out.write(content)
      }
    }
    return gzipped.toByteArray()
  }

  @Test
  fun `captured batches are decoded, duplicates skipped, and a bad batch drops the rest`() {
    val project = ProjectImpl("decode")
    val consumed = mutableListOf<Pair<String, List<String?>?>>()
    val disposable = Disposer.newDisposable()
    DebuggerAgentDataCaptureConsumer.EP_NAME.registerExtension(object : DebuggerAgentDataCaptureConsumer {
      override val eventType = CaptureEventType.STD_OUTPUT_CAPTURE_EVENT
      override fun consumeEvent(project: Project, session: DebuggerSession, suspendContext: SuspendContextImpl,
                                stack: List<StackFrameItem?>?, eventContent: DataInputStream) {
        consumed += eventContent.readCapturedMessage() to stack?.map { it?.method() }
      }
    }, disposable)
    val errors = mutableListOf<LogRecord>()
    val errorHandler = object : Handler() {
      override fun publish(record: LogRecord) { if (record.level == Level.SEVERE) errors += record }
      override fun flush() {}
      override fun close() {}
    }
    // A failing batch is expected to show up here as one SEVERE record. The handler is removed in
    // finally so it does not collect records from other tests.
    Logger.getLogger("com.intellij.debugger.impl.DebuggerUtilsImpl").addHandler(errorHandler)
    try {
      val process = DebugProcessImpl(project, null, null)
      val session = DebuggerSession("decode", process)
      val stacks = listOf(stack("a", "b"), stack("c"))
      // The first batch delivers zero and one. It skips again because id 1 repeats, and it
      // delivers always, whose stack id is -1. The second batch uses stack id 5, which is past the
      // two stacks, so it fails after id 2 is stored and logs one error. The third batch, after,
      // is never consumed.
      val batches = listOf(
        batch(stacks, listOf(0L, 0, 1, "zero"), listOf(1L, 1, -1, "one"), listOf(1L, 1, -1, "again"), listOf(-1L, -1, -1, "always")),
        batch(stacks, listOf(2L, 5, -1, "bad stack")),
        batch(stacks, listOf(3L, 0, -1, "after")),
      )
      val packed = bytes { writeInt(batches.size); batches.forEach { writeInt(it.size); write(it) } }
      val storage = SequentialValuesStorage()
      // ISO-8859-1 maps each byte to exactly one char, so the bytes pass through the String
      // unchanged.
      consumeCapturedEvents(String(packed, Charsets.ISO_8859_1), SuspendContextImpl(process, 0, null), process.virtualMachineProxy, session, storage)

      assertEquals(listOf("zero" to listOf("a", "b", null, "c"), "one" to listOf("c"), "always" to null), consumed)
      assertEquals(3, storage.size) // ids 0, 1 and the bad batch's 2
      assertEquals(1, errors.size)
    }
    finally {
      Logger.getLogger("com.intellij.debugger.impl.DebuggerUtilsImpl").removeHandler(errorHandler)
      Disposer.dispose(disposable)
    }
  }

  @Test
  fun `the agent switches follow the registry`() {
    // Every registered modifier is applied with a null argument, and the asserted values come from
    // the registry's current settings.
    val modifiers = ExtensionPointName.create<DebuggerAgentParametersModifier>("com.intellij.debugger.agentParametersModifier").extensionList
    val parameters = ParametersList()
    val properties = Properties()
    modifiers.forEach { it.modifyParameters(parameters, null); it.modifyProperties(properties, null) }
    assertTrue("-Ddebugger.agent.enable.log.capture=true" in parameters.list)
    assertEquals("true", properties.getProperty("logCaptureBatchingEnabled"))
    assertEquals("100", properties.getProperty("logCaptureBatchingFlushPeriod"))
    assertEquals("65536", properties.getProperty("logCaptureBatchingBufferSize"))

    // With navigation limited to breakpoints, no modifier may add any parameter. The option is set
    // back to ALL in finally so that later tests see the default.
    val navigation = Registry.get("debugger.navigation.from.console.to.sources")
    navigation.setSelectedOption("ONLY_BREAKPOINTS")
    try {
      val withoutStdout = ParametersList()
      modifiers.forEach { it.modifyParameters(withoutStdout, null) }
      assertEquals(emptyList<String>(), withoutStdout.list)
    }
    finally {
      navigation.setSelectedOption("ALL")
    }
  }
}
