/*
 * Shows a stack trace as a single-selection list of frames, each drawn by the frame's own
 * presentation. showStackTrace refills the list while insideAutomaticSelection is set, so its own
 * selection does not trigger navigation. When the user settles on a frame that has a source
 * position, navigateToSelectedValue logs a click statistic, opens that position and marks the
 * trace as navigated. closeStackTrace reads that mark before clearing: a non-empty trace the user
 * never navigated from is logged as closed without navigation.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture.ui

import com.intellij.debugger.jvm.advanced.java.log.capture.NavigationStatisticsCollector
import com.intellij.openapi.project.Project
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.ScrollingUtil
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.impl.XDebuggerUtilImpl
import java.awt.BorderLayout
import javax.swing.DefaultListModel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListSelectionModel

class StackTraceSidePanel(private val project: Project) : JPanel(BorderLayout()) {

    private val listModel = DefaultListModel<XStackFrame>()
    private val stackFrameList = JBList(listModel).apply {
        selectionMode = ListSelectionModel.SINGLE_SELECTION
        cellRenderer = object : ColoredListCellRenderer<XStackFrame>() {
            override fun customizeCellRenderer(
                list: JList<out XStackFrame>,
                value: XStackFrame?,
                index: Int,
                selected: Boolean,
                hasFocus: Boolean
            ) {
                // A null value leaves the cell empty.
                value?.customizePresentation(this)
            }
        }
        // Skipping adjusting events means one navigation per settled selection rather than one per
        // intermediate change.
        selectionModel.addListSelectionListener { e ->
            if (!e.valueIsAdjusting) {
                navigateToSelectedValue()
            }
        }
    }

    // Set while the list selection is changed programmatically, so that no navigation happens
    private var insideAutomaticSelection = false
    /**
     * Set by navigateToSelectedValue, reset by clearStackTrace and read by closeStackTrace.
     */
    private var userNavigatedFromCurrentTrace = false

    init {
        val scrollPane = JBScrollPane(stackFrameList)
        add(scrollPane, BorderLayout.CENTER)
    }

    private fun navigateToSelectedValue() {
        if (insideAutomaticSelection) return
        val frame = stackFrameList.selectedValue ?: return
        // A frame without a source position is ignored and does not count as navigation.
        val position = frame.sourcePosition ?: return
        userNavigatedFromCurrentTrace = true
        NavigationStatisticsCollector.logStackTraceEntryClicked(project)
        XDebuggerUtilImpl.createNavigatable(project, position).navigate(true)
    }

    /**
     * A selectedIndex outside the frames, such as 0 for an empty list or -1, leaves nothing
     * selected.
     */
    fun showStackTrace(frames: List<XStackFrame>, selectedIndex: Int = 0) {
        insideAutomaticSelection = true
        try {
            // Clearing also resets the navigation mark, so each new trace starts as not navigated.
            clearStackTrace()
            for (frame in frames) {
                listModel.addElement(frame)
            }
            if (selectedIndex in frames.indices) {
                stackFrameList.selectedIndex = selectedIndex
                ScrollingUtil.ensureIndexIsVisible(stackFrameList, selectedIndex, 0)
            }
        } finally {
            // Reset in finally so that an exception cannot leave later user selections unable to
            // navigate.
            insideAutomaticSelection = false
        }
    }

    fun clearStackTrace() {
        listModel.clear()
        userNavigatedFromCurrentTrace = false
    }

    fun closeStackTrace() {
        // An empty list logs nothing.
        if (!userNavigatedFromCurrentTrace && !listModel.isEmpty) {
            NavigationStatisticsCollector.logStackTraceClosedWithoutNavigation(project)
        }
        clearStackTrace()
    }
}
