/*
 * Holds the shared pieces the console filters rely on: the logger, link text attributes,
 * registry-backed settings and checks on captured stack frames. createInputFilter gives each
 * ConsoleInputFilter its own LazyConsoleResources built from the project and console.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture.ui

import com.intellij.debugger.jvm.advanced.java.log.capture.OfflineStackFrame
import com.intellij.debugger.jvm.advanced.java.util.asEnumWithDefault
import com.intellij.execution.filters.InputFilter
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.DocumentUtil
import com.intellij.util.ui.NamedColorUtil
import java.awt.Font

internal val LOG: Logger = fileLogger()

private val OUTPUT_IMPLEMENTATION_PACKAGES = listOf("java.", "sun.nio.cs.")

/**
 * No colors, no effect and a plain font, so a range highlighted with these attributes looks like
 * ordinary text.
 */
internal val EMPTY_TEXT_ATTRS = TextAttributes(null, null, null, null, Font.PLAIN)

/**
 * Draws a bold dotted underline in the inactive text color.
 */
internal val DEFAULT_HOVER_TEXT_ATTRS = TextAttributes().apply {
  effectType = EffectType.BOLD_DOTTED_LINE
  effectColor = NamedColorUtil.getInactiveTextColor()
}

fun createInputFilter(project: Project, consoleView: ConsoleView): InputFilter {
  val resources = LazyConsoleResources(project, consoleView)

  return ConsoleInputFilter(resources)
}

/**
 * Returns true only when the frame has a document, its line number is valid there, and that line's
 * text contains a double quote.
 */
internal fun OfflineStackFrame.hasStringLiteralOnSourceLine(): Boolean {
  val lineNumber = line
  val frameDocument = document ?: return false
  if (DocumentUtil.isValidLine(lineNumber, frameDocument)) {
    val text = frameDocument.getText(DocumentUtil.getLineTextRange(frameDocument, lineNumber))
    if (text.contains('"')) {
      return true
    }
  }

  return false
}

internal fun OfflineStackFrame.isOutputImplementationFrame(): Boolean {
  // Matching is by class-name prefix including the dot, so "java.io.PrintStream" matches but
  // "javax.swing.JButton" does not.
  return OUTPUT_IMPLEMENTATION_PACKAGES.any { className.startsWith(it) }
}

internal fun getUiKind(): UiKind {
  val key = "debugger.navigation.from.console.to.sources.console.ui"
  // The registry value is read as a UiKind, with WHOLE_LINE passed as the default.
  return Registry.get(key).asEnumWithDefault(UiKind.WHOLE_LINE)
}

internal fun getPopupNavigationLinkEnabled(): Boolean {
  val key = "debugger.navigation.from.console.to.sources.console.popup.link.enabled"
  // Reads the flag as a boolean and treats it as true when the key is absent.
  return Registry.`is`(key, true)
}
