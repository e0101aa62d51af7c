package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.impl.GenericDebuggerRunner
import com.intellij.openapi.project.impl.ProjectImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

class InstrumentationEngineTest {
  private val sources = File("src/test/java").absolutePath
  private val classes = File(InstrumentedDebuggee::class.java.protectionDomain.codeSource.location.toURI()).path

  private fun <T> errors(block: (List<String>) -> T): T {
    val records = CopyOnWriteArrayList<String>()
    val handler = object : Handler() {
      override fun publish(record: LogRecord) { if (record.level == Level.SEVERE) records += record.message }
      override fun flush() {}
      override fun close() {}
    }
    Logger.getLogger("").addHandler(handler)
    try {
      return block(records)
    }
    finally {
      Logger.getLogger("").removeHandler(handler)
    }
  }

  private fun end(run: GenericDebuggerRunner.DebugRun) {
    run.processHandler.processInput.apply { write('\n'.code); flush() }
    assertTrue(run.processHandler.waitFor(15000))
  }

  private fun agentBreakpoints(run: GenericDebuggerRunner.DebugRun): Set<String> =
    run.session.process.virtualMachineProxy.virtualMachine.eventRequestManager().breakpointRequests()
      .map { it.location().method() }
      .filter { it.declaringType().name() == "com.intellij.rt.debugger.agent.InstrumentationBreakpointTransformer" }
      .map { it.name() }.toSet()

  @Test
  fun `on attach the engine breaks at the agent's five methods, unless the agent's version is refused`() = errors { errors ->
    val run = GenericDebuggerRunner.run(ProjectImpl("engine", sources), InstrumentedDebuggee::class.java.name, classes)
    try {
      assertEquals(setOf("requestInstrumentedInfo", "successfullyInstrumented", "reportInstrumentationFailed",
                         "reportIncorrectInstrumentation", "impossibleToInstrument"), agentBreakpoints(run))
      assertEquals(listOf<String>(), errors)
    }
    finally {
      end(run)
    }
    val old = GenericDebuggerRunner.run(ProjectImpl("old agent", sources), InstrumentedDebuggee::class.java.name, classes,
                                        "-Ddebugger.agent.breakpoint.instrumentation.version=7")
    try {
      assertEquals(setOf<String>(), agentBreakpoints(old))
      assertEquals(listOf("Breakpoint instrumentation agent is too old: agent current version is 7, " +
                          "IDE supports agent versions starting from 8"), errors)
    }
    finally {
      end(old)
    }
  }
}
