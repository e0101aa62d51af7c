/*
 * Receives events that the debugger agent collects in the debuggee, decodes them and hands each to
 * the registered consumers for its event type. A listener sets up per-session data and a pause
 * hook when a session is created, installs a CaptureBreakpoint when it attaches, and drops the
 * data on detach or removal. Data arrives either through that breakpoint or, in batched mode, by
 * reading the agent's event counter and invoking its packing method while the debuggee is
 * suspended. Both paths go through consumeCapturedEvents and share the session's id storage, which
 * keeps an event with a non-negative id from being consumed twice.
 */
package com.intellij.debugger.jvm.advanced.java

import com.intellij.debugger.engine.DebugProcessAdapterImpl
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.executeOnDMT
import com.intellij.debugger.impl.DebuggerManagerListener
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.openapi.project.Project
import com.intellij.debugger.engine.AsyncStacksUtils
import com.intellij.debugger.engine.DebuggerUtils
import com.intellij.debugger.engine.evaluation.EvaluateException
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.impl.DebuggerUtilsAsync
import com.intellij.debugger.impl.DebuggerUtilsImpl
import com.intellij.debugger.jdi.VirtualMachineProxyImpl
import com.intellij.debugger.jvm.advanced.java.util.SequentialValuesStorage
import com.intellij.debugger.memory.utils.StackFrameItem
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.sun.jdi.ClassType
import com.sun.jdi.IncompatibleThreadStateException
import com.sun.jdi.LongValue
import com.sun.jdi.ObjectReference
import com.sun.jdi.StringReference
import java.io.DataInputStream
import java.util.zip.GZIPInputStream

internal class DebuggerAgentDataCapture(private val project: Project) : DebuggerManagerListener {
  private val sessions get() = DebuggerAgentDataCaptureSessions.getInstance(project)

  override fun sessionCreated(session: DebuggerSession?) {
    if (session == null) return
    // A null result means no capture data for this session, so neither the pause hook nor consumer
    // notification is set up.
    val data = sessions.createSessionData(session) ?: return
    session.process.addDebugProcessListener(object : DebugProcessAdapterImpl() {
      override fun paused(suspendContext: SuspendContextImpl) {
        // On every pause, events still batched in the agent are flushed asynchronously.
        flushBatchedData(suspendContext, data.captureEventIdStorage, true)
      }
    })
    session.notifyConsumers(DebuggerAgentDataCaptureConsumer::sessionCreated)
  }

  override fun sessionAttached(session: DebuggerSession?) {
    if (session == null) return
    // Only sessions that got data in sessionCreated get a breakpoint.
    val data = sessions.findSessionData(session) ?: return
    session.notifyConsumers(DebuggerAgentDataCaptureConsumer::sessionAttached)
    val breakpoint = CaptureBreakpoint(project, data)
    val debugProcess = session.process
    debugProcess.managerThread.executeOnDMT {
      breakpoint.createRequest(debugProcess)
    }
  }

  override fun sessionDetached(session: DebuggerSession?) {
    if (session == null) return
    session.notifyConsumers(DebuggerAgentDataCaptureConsumer::sessionDetached)
    sessions.removeSessionData(session)
  }

  override fun sessionRemoved(session: DebuggerSession?) {
    if (session == null) return
    session.notifyConsumers(DebuggerAgentDataCaptureConsumer::sessionRemoved)
    sessions.removeSessionData(session)
  }
}

/**
 * Stack id the agent writes when an event has no captured stack or async stack.
 */
private const val NO_STACK_ID = -1

internal const val LOG_CAPTURE_STORAGE_CLASS_NAME = "com.intellij.rt.debugger.agent.LogCaptureStorage"

/**
 * Runs the action for each registered consumer; a failure in one is logged and the loop goes on,
 * except that control-flow exceptions propagate.
 */
internal fun DebuggerSession.notifyConsumers(action: (DebuggerAgentDataCaptureConsumer, DebuggerSession) -> Unit) {
  for (consumer in DebuggerAgentDataCaptureConsumer.EP_NAME.extensionList) {
    try {
      action(consumer, this)
    }
    catch (e: Throwable) {
      rethrowControlFlowException(e)

      DebuggerUtilsImpl.logError("Failed to process debugger agent data capture session event for consumer $consumer", e)
    }
  }
}

/**
 * The packed string is turned back into bytes with ISO-8859-1, one byte per char, then read as an
 * int batch count and, per batch, an int length and that many gzip-compressed bytes. Any error
 * other than a control-flow exception is logged and stops the remaining batches, while events
 * already dispatched stay consumed.
 */
internal fun consumeCapturedEvents(
  captured: String,
  suspendContext: SuspendContextImpl,
  vm: VirtualMachineProxyImpl,
  session: DebuggerSession,
  captureEventIdStorage: SequentialValuesStorage,
) {
  try {
    DataInputStream(captured.toByteArray(Charsets.ISO_8859_1).inputStream()).use { batches ->
      repeat(batches.readInt()) {
        val batchSize = batches.readInt()
        val batchContent = batches.readNBytes(batchSize)
        consumeCapturedEventsBatch(batchContent, suspendContext, vm, session, captureEventIdStorage)
      }
    }
  }
  catch (e: Throwable) {
    rethrowControlFlowException(e)

    DebuggerUtilsImpl.logError("Failed to decode captured debugger agent data", e)
  }
}

/**
 * A batch decompresses to a stack table, then an int event count and, per event, a long id, a type
 * byte, stack and async stack indices into that table, and a length-prefixed content block.
 */
private fun consumeCapturedEventsBatch(
  capturedBatch: ByteArray,
  suspendContext: SuspendContextImpl,
  vm: VirtualMachineProxyImpl,
  session: DebuggerSession,
  captureEventIdStorage: SequentialValuesStorage,
) {
  capturedBatch.inputStream().let(::GZIPInputStream).let(::DataInputStream).use { ds ->
    val stackTraces = readCapturedStacks(ds, vm)
    repeat(ds.readInt()) {
      val id = ds.readLong()
      val eventTypeCode = ds.readByte()
      val stackId = ds.readInt()
      val asyncStackId = ds.readInt()
      val eventContent = ds.readNBytes(ds.readInt())
      // Content is read before this check so the stream stays aligned on the next event even when
      // this one is skipped; negative ids bypass the check and are never stored.
      if (id >= 0 && !captureEventIdStorage.add(id)) return@repeat // batched event was already consumed

      val eventType = CaptureEventType.fromCode(eventTypeCode)
      val stack = buildStackTrace(stackTraces, stackId, asyncStackId)
      consumeEvent(eventType, stack, eventContent, session.project, session, suspendContext)
    }
  }
}

/**
 * With stacks of 3 and 2 frames and both ids set, the result has 6 entries; with only stackId set
 * it is the 3-frame stack.
 */
private fun buildStackTrace(stackTraces: List<List<StackFrameItem>>, stackId: Int, asyncStackId: Int): List<StackFrameItem?>? {
  if (stackId == NO_STACK_ID) return null

  val stack = stackTraces.getExisting(stackId, "No captured stack trace for id $stackId") ?: return null
  if (asyncStackId == NO_STACK_ID) return stack

  val asyncStack = stackTraces.getExisting(asyncStackId, "No captured async stack trace for id $asyncStackId") ?: return stack
  // a null frame separates the stack from its async part
  return stack + null + asyncStack
}

private fun <T> List<T>.getExisting(index: Int, errorMessage: String): T {
  check(index in indices) { errorMessage }
  return get(index)
}

/**
 * Each consumer whose eventType matches gets its own stream over the content, so one consumer's
 * reads do not move another's position.
 */
private fun consumeEvent(
  eventType: CaptureEventType,
  stack: List<StackFrameItem?>?,
  eventContent: ByteArray,
  project: Project,
  session: DebuggerSession,
  suspendContext: SuspendContextImpl,
) {
  for (consumer in DebuggerAgentDataCaptureConsumer.EP_NAME.extensionList) {
    if (consumer.eventType == eventType) {
      try {
        DataInputStream(eventContent.inputStream()).use { contentStream ->
          consumer.consumeEvent(project, session, suspendContext, stack, contentStream)
        }
      }
      catch (e: Throwable) {
        rethrowControlFlowException(e)

        DebuggerUtilsImpl.logError("Failed to consume debugger agent event with type $eventType for consumer $consumer", e)
      }
    }
  }
}

/**
 * Reads an int count of stacks, each an int length and that many bytes parsed by AsyncStacksUtils;
 * list positions are the ids events refer to.
 */
private fun readCapturedStacks(ds: DataInputStream, vm: VirtualMachineProxyImpl): List<List<StackFrameItem>> =
  List(ds.readInt()) {
    val stackBytes = ds.readNBytes(ds.readInt())
    DataInputStream(stackBytes.inputStream()).use { stackStream ->
      AsyncStacksUtils.parseAgentAsyncStackTrace(stackStream, vm)
    }
  }

fun flushBatchedData(context: SuspendContextImpl) {
  val session = context.debugProcess.session ?: return
  val project = context.debugProcess.project
  val data = DebuggerAgentDataCaptureSessions.getInstance(project).findSessionData(session) ?: return
  flushBatchedData(context, data.captureEventIdStorage, false)
}

/**
 * Reads an int byte length and that many bytes decoded as UTF-8, for consumers reading their event
 * content.
 */
fun DataInputStream.readCapturedMessage(): String {
  val size = readInt()
  val buf = readNBytes(size)
  return String(buf, Charsets.UTF_8)
}

/**
 * The agent's AtomicLong counter value is read through chained futures when async is set,
 * otherwise by blocking JDI reads; both end in callFlushMethod. Nothing happens if the agent class
 * is not loaded.
 */
internal fun flushBatchedData(suspendContext: SuspendContextImpl,
                              captureEventIdStorage: SequentialValuesStorage,
                              async: Boolean) {
  runFlushBlockSafely(suspendContext) {
    val evalContext = EvaluationContextImpl(suspendContext, suspendContext.frameProxy)
    val debugProcess = suspendContext.debugProcess
    val agentClass = debugProcess.findLoadedClass(suspendContext, LOG_CAPTURE_STORAGE_CLASS_NAME, null) as ClassType? ?: return@runFlushBlockSafely
    val counterField = DebuggerUtils.findField(agentClass, "EVENT_COUNTER")!!

    val atomicLongClass = debugProcess.findClass(evalContext, "java.util.concurrent.atomic.AtomicLong", null)!!
    val atomicLongValueField = DebuggerUtils.findField(atomicLongClass, "value")!!

    if (async) {
      DebuggerUtilsAsync.getStaticValue(agentClass, counterField)
        .thenCompose { DebuggerUtilsAsync.getValue(it as ObjectReference, atomicLongValueField) }
        .thenAccept { longValue ->
          val eventCount = (longValue as LongValue).value()
          callFlushMethod(evalContext, agentClass, captureEventIdStorage, eventCount)
        }
        .exceptionally { DebuggerUtilsAsync.logError(it) }
    }
    else {
      val eventCount = ((agentClass.getValue(counterField) as ObjectReference).getValue(atomicLongValueField) as LongValue).value()
      callFlushMethod(evalContext, agentClass, captureEventIdStorage, eventCount)
    }
  }
}

/**
 * Compares the agent's count with the number of stored ids; for example 10 against 7 means events
 * are still batched, so packBatchedData is invoked in the debuggee and its string is decoded like
 * a breakpoint hit. A lower agent count is logged as an error and the flush still proceeds.
 */
private fun callFlushMethod(evalContext: EvaluationContextImpl,
                            agentClass: ClassType,
                            captureEventIdStorage: SequentialValuesStorage,
                            eventCount: Long) {
  val suspendContext = evalContext.suspendContext

  runFlushBlockSafely(suspendContext) {
    val ourEventCount = captureEventIdStorage.size
    if (eventCount == ourEventCount) return

    if (eventCount < ourEventCount) {
      fileLogger().error("event count on the debugger side ($ourEventCount) is more than event count on the agent side ($eventCount)")
    }

    val session = suspendContext.debugProcess.session ?: return@runFlushBlockSafely
    val packMethod = DebuggerUtils.findMethod(agentClass, "packBatchedData", null)
    val packedRef = evalContext.computeAndKeep {
      evalContext.debugProcess.invokeMethod(evalContext, agentClass, packMethod, emptyList()) as? StringReference
    } ?: return@runFlushBlockSafely

    consumeCapturedEvents(packedRef.value(), suspendContext, suspendContext.virtualMachineProxy, session, captureEventIdStorage)
    // The agent's confirmed id is set only when this flush stored new ids.
    if (ourEventCount != captureEventIdStorage.size) {
      val confirmed = DebuggerUtils.findField(agentClass, "CONFIRMED_FLUSHED_EVENT_ID")!!
      agentClass.setValue(confirmed, suspendContext.virtualMachineProxy.mirrorOf(captureEventIdStorage.getMaxSequentialValue()))
    }
  }
}

private inline fun runFlushBlockSafely(suspendContext: SuspendContextImpl, block: () -> Unit) {
  // Nothing runs unless batching is enabled and the suspend context allows evaluation.
  if (!DebuggerAgentDataCaptureSettings.isBatched) return
  if (!suspendContext.debugProcess.isEvaluationPossible(suspendContext)) return
  try {
    try {
      block()
    }
    catch (e: EvaluateException) {
      // Thread-state failures, raw or wrapped in EvaluateException, are dropped silently; other
      // errors are logged and control-flow exceptions propagate.
      if (e.cause !is IncompatibleThreadStateException) throw e
    }
    catch (e: IncompatibleThreadStateException) {
      // suppress
    }
  }
  catch (e: Throwable) {
    rethrowControlFlowException(e)

    DebuggerUtilsImpl.logError("Failed to flush debugger agent data capture block", e)
  }
}
