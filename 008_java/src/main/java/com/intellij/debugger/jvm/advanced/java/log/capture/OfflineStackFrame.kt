/*
 * Adapts a stack frame item captured in a snapshot, plus its Java source position, into a debugger
 * frame. The class name, method and 1-based line are copied from the item when the frame is built.
 * The 0-based line and the document are resolved lazily from the source position, and each falls
 * back when resolution throws. Navigation and the rendered label are built from these values.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.debugger.SourcePosition
import com.intellij.debugger.impl.DebuggerUtilsEx
import com.intellij.debugger.memory.utils.StackFrameItem
import com.intellij.debugger.settings.ThreadsViewSettings
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XStackFrame

/**
 * A stack frame from capture snapshot.
 */
class OfflineStackFrame(item: StackFrameItem, private val javaSourcePosition: SourcePosition) : XStackFrame() {
    /**
     * The item's path, used below both for the short class name and for the package shown in the
     * label.
     */
    val className: String = item.path()

    private val methodName: String = item.method()

    private val lineNumber: Int = item.line()

    /**
     * Resolved on first access, then cached, 0-based. If the source position throws, the error is
     * logged and the 1-based line number captured in the snapshot, less one, is used instead.
     * Control-flow exceptions are rethrown, not logged.
     */
    val line: Int by lazy {
        try {
            javaSourcePosition.line
        } catch (e: Throwable) {
            e.rethrowControlFlowException()
            LOG.error("Failed to get line number for stack frame: ${item.path()}", e)
            lineNumber - 1
        }
    }

    /**
     * Lazily cached, including a null result, so a failing file lookup is logged and attempted
     * only once per frame.
     */
    val document: Document? by lazy {
        try {
            javaSourcePosition.file.fileDocument
        } catch (e: Throwable) {
            e.rethrowControlFlowException()
            LOG.error("Failed to get document for stack frame: ${item.path()}", e)
            null
        }
    }

    /**
     * Navigation uses the live source position, not the captured line number, so it can point
     * somewhere other than the label's line.
     */
    override fun getSourcePosition(): XSourcePosition? =
        DebuggerUtilsEx.toXSourcePosition(javaSourcePosition)

    override fun customizePresentation(component: ColoredTextContainer) {
        val settings = ThreadsViewSettings.getInstance()

        component.append(methodName, SimpleTextAttributes.REGULAR_ATTRIBUTES)
        if (settings.SHOW_LINE_NUMBER) {
            // Shows the captured 1-based line number, not the resolved 0-based `line`.
            component.append(":$lineNumber", SimpleTextAttributes.REGULAR_ATTRIBUTES)
        }
        if (settings.SHOW_CLASS_NAME) {
            // For className "com.foo.Bar" this appends ", Bar", and the check below may then
            // append " (com.foo)" in grayed italics.
            component.append(", " + StringUtil.getShortName(className), SimpleTextAttributes.REGULAR_ATTRIBUTES)
            val packageName = StringUtil.getPackageName(className)
            // The package is shown only when both class and package settings are on and the
            // package is not blank, so a class in the default package gets no parentheses.
            if (settings.SHOW_PACKAGE_NAME && packageName.trim { it <= ' ' }.isNotEmpty()) {
                component.append(" ($packageName)", SimpleTextAttributes.GRAYED_ITALIC_ATTRIBUTES)
            }
        }
    }
}
