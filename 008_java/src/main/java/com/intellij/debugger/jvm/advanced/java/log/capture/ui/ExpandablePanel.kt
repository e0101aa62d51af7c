/*
 * Builds a collapsible area: expandedContent wraps the given component under a header holding a
 * label and a toolbar with a close button. addTo puts another component and that area into a
 * OnePixelSplitter inside a BorderLayoutPanel, with an expand toolbar on the panel's right edge.
 * Whether the area shows is kept in expandedContent.isVisible. updateVisibility copies that state
 * into the splitter by setting or clearing its second component. It does nothing until addTo has
 * stored the splitter and parent panel, and removeFrom clears them again. Only the close action
 * calls onCollapse.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.RightAlignedToolbarAction
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.ui.JBColor
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.SideBorder
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import org.jetbrains.annotations.Nls
import java.awt.Dimension
import javax.swing.JComponent

/**
 * aroundToggle receives each visibility change as a Runnable and must run it; by default the
 * change runs directly, and callers can wrap it with their own work.
 */
internal class ExpandablePanel(
  private val expandedPanel: JComponent,
  private val isExpandedByDefault: Boolean,
  private val expandButtonText: @Nls String,
  private val collapseButtonText: @Nls String,
  private val actionToolbarPlace: String,
  private val onCollapse: () -> Unit,
  private val aroundToggle: (Runnable) -> Unit = { it.run() }
) {
  /** The panel that contains [expandedPanel] and the header above. */
  val expandedContent: JComponent

  // The header label always shows the expand text, even though the header is only visible while
  // the content is expanded.
  private val headerLabel = JBLabel(expandButtonText, UIUtil.ComponentStyle.SMALL).apply {
    border = JBUI.Borders.emptyLeft(JBUI.scale(10))
  }

  // Stays beside the splitter, so that its button brings the content back while it is collapsed.
  private val expandActionToolbar = ActionManager.getInstance().createActionToolbar(
    actionToolbarPlace,
    DefaultActionGroup(MyExpandAction()),
    false
  )

  // Filled in by addTo(), and reused (e.g. when toggling)
  private var splitter: OnePixelSplitter? = null
  // Both stay null before addTo and after removeFrom, and updateVisibility returns early in that
  // state.
  private var parentPanel: BorderLayoutPanel? = null

  init {
    expandedContent = BorderLayoutPanel().apply panel@{
      // Only the starting flag; the splitter is brought in line with it by updateVisibility at the
      // end of addTo.
      isVisible = isExpandedByDefault
      addToCenter(expandedPanel)

      val headerComponent = BorderLayoutPanel().apply {
        addToCenter(headerLabel)

        val expandableActionToolbar = ActionManager.getInstance().createActionToolbar(
          actionToolbarPlace,
          DefaultActionGroup(MyCollapseAction()),
          true
        )
        // The toolbar takes its data context from the whole content panel, not from the header it
        // sits in.
        expandableActionToolbar.targetComponent = this@panel
        // NOWRAP keeps the close button on one row, so the minimum width set below stays enough.
        expandableActionToolbar.layoutStrategy = ToolbarLayoutStrategy.NOWRAP_STRATEGY
        addToRight(expandableActionToolbar.component)

        border = SideBorder(JBColor.border(), SideBorder.BOTTOM)
        // Minimum width: just enough for the toolbar.
        minimumSize = Dimension(expandableActionToolbar.component.preferredSize.width, minimumSize.height)
      }
      addToTop(headerComponent)
    }
  }

  /** Puts [otherComponent] and the expandable content into a splitter inside [panel]. */
  fun addTo(
    panel: BorderLayoutPanel,
    otherComponent: JComponent,
    proportionKey: String,
    proportion: Float
  ) {
    parentPanel = panel

    // Marks the content to be skipped by the BE controls handling.
    expandedContent.putClientProperty("BE_CONTROLS_SKIP", true)

    splitter = OnePixelSplitter(proportionKey, proportion).apply {
      firstComponent = otherComponent
      secondComponent = expandedContent
    }
    panel.addToCenter(splitter!!)
    panel.addToRight(expandActionToolbar.component)

    // If the content starts hidden, this clears the splitter's second component so only
    // otherComponent is shown.
    updateVisibility()
  }

  /** Removes the splitter from [panel] and puts its first component back. */
  fun removeFrom(panel: BorderLayoutPanel) {
    // singleOrNull yields null when no splitter or more than one holds this content as its second
    // component, and then nothing is removed.
    val expandedComponentHolder = panel.components.filterIsInstance<OnePixelSplitter>()
                                    .filter { it.secondComponent === expandedContent }
                                    .singleOrNull()
                                  ?: return
    panel.remove(expandedComponentHolder)
    panel.remove(expandActionToolbar.component)
    // Puts the first component back where the splitter was, undoing addTo.
    panel.addToCenter(expandedComponentHolder.firstComponent)
    splitter = null
    parentPanel = null
  }

  // Sets the shown state to expand through aroundToggle, without calling onCollapse.
  fun toggleExpand(expand: Boolean) {
    aroundToggle.invoke {
      expandedContent.isVisible = expand
      updateVisibility()
    }
  }

  private fun updateVisibility() {
    val splitter = splitter ?: return
    val parentPanel = parentPanel ?: return

    if (expandedContent.isVisible) {
      // Set only when empty, so the splitter is not given the same component again when it is
      // already attached.
      if (splitter.secondComponent == null) {
        splitter.secondComponent = expandedContent
      }
    }
    else {
      splitter.secondComponent = null
    }

    // The layout changed, so the parent is laid out and painted again.
    parentPanel.revalidate()
    parentPanel.repaint()
  }

  /** Shows or hides the content as it is; unlike the collapse action, it never runs onCollapse. */
  private inner class MyExpandAction : DumbAwareAction(), CustomComponentAction {
    init {
      with(templatePresentation) {
        text = expandButtonText
        icon = AllIcons.Debugger.Frame
      }
    }

    override fun actionPerformed(e: AnActionEvent) {
      toggleExpand(!expandedContent.isVisible)
    }

    /**
     * The toolbar shows this custom button in place of its default button; its listener does the
     * same toggle as actionPerformed.
     */
    override fun createCustomComponent(presentation: Presentation, place: String): JComponent =
      ExpandEventContentButton(presentation.text, presentation.icon).apply {
        addActionListener { toggleExpand(!expandedContent.isVisible) }
      }
  }

  private inner class MyCollapseAction : DumbAwareAction(), RightAlignedToolbarAction {
    init {
      with(templatePresentation) {
        text = collapseButtonText
        icon = AllIcons.General.Close
      }
    }

    override fun actionPerformed(e: AnActionEvent) {
      // Hiding goes through the same path as toggleExpand(false), and onCollapse runs only after
      // that step has finished.
      aroundToggle.invoke {
        expandedContent.isVisible = false
        updateVisibility()
      }
      onCollapse.invoke()
    }
  }
}
