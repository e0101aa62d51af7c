/*
 * Drives a second JVM through JDI and the IDE's debugger classes until one list is shown in a
 * viewer window. Control runs straight through. It launches the child and streams its output, then
 * waits in the JDI event loop until the pause breakpoint is hit. It wraps the suspended thread's
 * top frame in an evaluation context and exposes the first argument as the only node of a debugger
 * tree. Finally it fires the viewer action with a data context that hands over the project and
 * that tree. The child stays suspended the whole time, since only event sets without the hit are
 * resumed.
 */
package com.intellij.debugger.collections.visualizer.example

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.JavaValue
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.ui.impl.watch.ValueDescriptorImpl
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.ui.FrameWrapper
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueContainer
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueContainerNode
import com.sun.jdi.Bootstrap
import com.sun.jdi.event.BreakpointEvent
import com.sun.jdi.event.ClassPrepareEvent
import java.awt.Container
import java.awt.GraphicsEnvironment
import java.io.File
import javax.swing.JTable
import javax.swing.SwingUtilities
import javax.swing.tree.TreePath

/**
 * Plays the host for the collections viewer: launches [BookShelf] under the debugger, pauses it
 * with its list of books in the variables, and runs the viewer's action on that list. With a
 * display the viewer's window stays open until it is closed; without one the first page is printed.
 */
fun main() {
  // The default connector launches a new JVM; its "main" and "options" arguments pick the class to
  // run and its classpath.
  val connector = Bootstrap.virtualMachineManager().defaultConnector()
  val arguments = connector.defaultArguments()
  arguments.getValue("main").setValue(BookShelf::class.java.name)
  // The classpath is the folder or jar this class was loaded from, quoted so that a path with
  // spaces stays one argument.
  arguments.getValue("options").setValue("-cp \"${File(BookShelf::class.java.protectionDomain.codeSource.location.toURI())}\"")
  val vm = connector.launch(arguments)
  // The child's stdout and stderr are copied on threads of their own, since a pipe that is never
  // read can fill up and block the child.
  Thread { vm.process().inputStream.copyTo(System.out) }.start()
  Thread { vm.process().errorStream.copyTo(System.err) }.start()
  // A breakpoint can only be placed once the class is loaded, so a class-prepare request comes
  // first; the launched VM starts suspended, and resume lets it run.
  vm.eventRequestManager().createClassPrepareRequest().apply { addClassFilter(BookShelf::class.java.name); enable() }
  vm.resume()
  var breakpoint: BreakpointEvent? = null
  // Each event set is checked for the class load, which adds the breakpoint, and for the
  // breakpoint hit; the set with the hit is left suspended so that the frame stays readable.
  while (breakpoint == null) {
    val events = vm.eventQueue().remove()
    events.filterIsInstance<ClassPrepareEvent>().forEach {
      // single() throws unless exactly one method is named pause; location() is its first
      // instruction, so the stop comes before the empty body returns.
      vm.eventRequestManager().createBreakpointRequest(it.referenceType().methodsByName("pause").single().location()).enable()
    }
    breakpoint = events.filterIsInstance<BreakpointEvent>().firstOrNull()
    if (breakpoint == null) events.resume()
  }

  val project = ProjectImpl("example")
  val process = DebugProcessImpl(project, vm, null)
  // The JDI thread from the event is wrapped in the debugger's proxy; frame 0 is pause itself.
  val thread = process.virtualMachineProxy.getThreadReferenceProxy(breakpoint.thread())
  val frame = thread.frame(0)
  val context = EvaluationContextImpl(SuspendContextImpl(process, breakpoint.request().suspendPolicy(), thread), frame)
  // The first argument of pause is the books list, wrapped as the value the viewer acts on.
  val books = JavaValue.create(ValueDescriptorImpl("books", frame.stackFrame.getArgumentValues()[0]), context)
  val session = XDebugSessionImpl(project)
  session.init(object : XDebugProcess(session) {
    override fun getEditorsProvider() = object : XDebuggerEditorsProvider() {}
  })

  // The Variables tree of the paused frame, with the list selected
  val tree = XDebuggerTree(project)
  // An anonymous root whose only child is the books value; true tells the node that no more
  // children follow.
  val root = object : XValueContainerNode<XValueContainer>(tree, null, false, object : XValueContainer() {
    override fun computeChildren(node: XCompositeNode) = node.addChildren(XValueChildrenList().apply { add("books", books) }, true)
  }) {}
  tree.setRoot(root, false)
  // Selection is set on the event thread and waited for, so the action below finds the books node
  // selected.
  SwingUtilities.invokeAndWait { tree.selectionPath = TreePath(arrayOf(root, root.getChildAt(0))) }

  val action = ActionManager.getInstance().getAction("Debugger.ShowCollectionViewer")
  // The action's context answers two ids, the project by its plain id and the tree by its key's
  // name; any other id gives null.
  val data = mapOf("project" to project, XDebuggerTree.XDEBUGGER_TREE_KEY.name to tree)
  action.actionPerformed(AnActionEvent({ data[it] }, action.templatePresentation))

  // The viewer opens its window later, so this polls every 50 ms until a frame exists, then
  // requires exactly one.
  while (FrameWrapper.getOpenFrames().isEmpty()) Thread.sleep(50)
  val viewer = FrameWrapper.getOpenFrames().single()
  // Headless, the first JTable found in the window is printed once it has rows, and closing the
  // viewer lets the wait below end.
  if (GraphicsEnvironment.isHeadless()) {
    val table = viewer.component.table()!!
    while (table.rowCount == 0) Thread.sleep(50)
    SwingUtilities.invokeAndWait {
      println((0 until table.columnCount).joinToString(" | ") { table.getColumnName(it) })
      for (row in 0 until table.rowCount) println((0 until table.columnCount).joinToString(" | ") { "${table.getValueAt(row, it)}" })
    }
    viewer.close()
  }
  // With a display this waits until the user closes the viewer; then the debuggee is stopped and
  // the JVM exits.
  while (FrameWrapper.getOpenFrames().isNotEmpty()) Thread.sleep(200)
  process.stop(true)
  System.exit(0)
}

/**
 * Depth-first search of the component tree: a nested container is searched before later siblings,
 * and null comes back when no JTable exists.
 */
private fun Container.table(): JTable? = components.firstNotNullOfOrNull { it as? JTable ?: (it as? Container)?.table() }
