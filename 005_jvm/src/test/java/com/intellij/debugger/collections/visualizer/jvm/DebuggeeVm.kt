/*
 * Starts CollectionsDebuggee in a new JVM through JDI's default launching connector and waits
 * until it hits a breakpoint in stop(). From that paused thread, it builds the debug process and
 * the evaluation context that tests evaluate against. descriptor and javaValue read a static field
 * of the paused class directly. close stops the debug process and with it the debuggee.
 */
package com.intellij.debugger.collections.visualizer.jvm

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.JavaValue
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.ui.impl.watch.ValueDescriptorImpl
import com.intellij.openapi.project.impl.ProjectImpl
import com.sun.jdi.Bootstrap
import com.sun.jdi.ClassType
import com.sun.jdi.event.BreakpointEvent
import com.sun.jdi.event.ClassPrepareEvent
import java.io.File

/**
 * Launches [CollectionsDebuggee] through JDI and holds it paused in its stop() method.
 */
class DebuggeeVm : AutoCloseable {
  private val vm = Bootstrap.virtualMachineManager().defaultConnector().let { connector ->
    val args = connector.defaultArguments()
    args.getValue("main").setValue(CollectionsDebuggee::class.java.name)
    val classes = File(CollectionsDebuggee::class.java.protectionDomain.codeSource.location.toURI())
    // The classpath is where the test classes were loaded from, quoted so that a path with spaces
    // stays one argument.
    args.getValue("options").setValue("-cp \"$classes\"")
    connector.launch(args)
  }
  val project = ProjectImpl("debuggee")
  val process = DebugProcessImpl(project, vm, null)
  val type: ClassType
  val context: EvaluationContextImpl

  init {
    // The child's output and error streams are drained on their own threads into this process's
    // output, so the child does not block on a full pipe.
    listOf(vm.process().inputStream, vm.process().errorStream).forEach { stream -> Thread { stream.copyTo(System.out) }.start() }
    // A breakpoint needs the class to be loaded first, so the loop below first waits for this
    // class-prepare event.
    vm.eventRequestManager().createClassPrepareRequest().apply { addClassFilter(CollectionsDebuggee::class.java.name); enable() }
    vm.resume()
    var paused: BreakpointEvent? = null
    // Each event set that does not contain the breakpoint hit is resumed. The set that does
    // contain it stays suspended, which keeps the debuggee paused in stop().
    while (paused == null) {
      val events = vm.eventQueue().remove()
      for (event in events) {
        if (event is ClassPrepareEvent) {
          val stop = event.referenceType().methodsByName("stop").single()
          vm.eventRequestManager().createBreakpointRequest(stop.location()).enable()
        }
        if (event is BreakpointEvent) paused = event
      }
      if (paused == null) events.resume()
    }
    // The class that declares stop() is CollectionsDebuggee, whose static fields the tests read.
    type = paused.location().declaringType() as ClassType
    val thread = process.virtualMachineProxy.getThreadReferenceProxy(paused.thread())
    // Frame 0 is stop() itself, in the thread the breakpoint suspended.
    context = EvaluationContextImpl(SuspendContextImpl(process, paused.request().suspendPolicy(), thread), thread.frame(0))
  }

  fun descriptor(field: String) = ValueDescriptorImpl(field, type.getValue(type.fieldByName(field)))

  fun javaValue(field: String): JavaValue = JavaValue.create(descriptor(field), context)

  override fun close() {
    process.stop(true)
  }
}
