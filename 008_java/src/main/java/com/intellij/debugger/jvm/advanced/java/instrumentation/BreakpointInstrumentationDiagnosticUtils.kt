/*
 * Reports failures of breakpoint instrumentation: it logs an error with attachments and, when a
 * failure detail is given, records statistics. Each failure is described by one or more
 * DiagnosticInstrumentationData values. Such a value holds either its context element directly or
 * a smart pointer to it, which is created under a blocking read action. The reified overloads take
 * a logger from the receiver's class through thisLogger and forward to the Logger-based function.
 * That function builds the attachments under a read action, then logs statistics for each
 * diagnostic, then logs the error.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.evaluation.IncorrectCodeFragmentException
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.lang.Language
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager

/**
 * Returns null when the fragment's file type is not a LanguageFileType.
 */
fun languageFromTextWithImports(text: TextWithImports): Language? = (text.fileType as? LanguageFileType)?.language

/**
 * Keeps the context element directly and passes null for the pointer.
 */
fun localDiagnosticInstrumentationData(
  language: Language,
  text: TextWithImports,
  project: Project,
  instrumentationKind: BreakpointInstrumentationKind,
  contextElement: PsiElement
): DiagnosticInstrumentationData = DiagnosticInstrumentationDataImpl(language, text, project, instrumentationKind, contextElement, null)

/**
 * Keeps the context element only as a smart pointer, with null as the explicit element; reporting
 * later resolves it through contextElementFromPointer.
 */
fun diagnosticsInstrumentationDataWithPtr(
  language: Language,
  text: TextWithImports,
  project: Project,
  instrumentationKind: BreakpointInstrumentationKind,
  contextElement: PsiElement
): DiagnosticInstrumentationDataImpl {
  val contextElementPointer = runReadActionBlocking {
    SmartPointerManager.getInstance(project).createSmartPsiElementPointer(contextElement)
  }
  return DiagnosticInstrumentationDataImpl(language, text, project, instrumentationKind, explicitContextElement = null, contextElementPointer)
}

/**
 * Wraps the single diagnostic in a list and passes no throwable.
 */
inline fun <reified T : Any> T.reportInstrumentationProblem(message: String,
                                                            diagnostic: DiagnosticInstrumentationData,
                                                            statisticsDetail: BreakpointInstrumentationFailDetails?) {
  reportInstrumentationProblem(message, null, listOfNotNull(diagnostic), statisticsDetail)
}

inline fun <reified T : Any> T.reportInstrumentationProblem(message: String,
                                                            e: Throwable?,
                                                            diagnostics: List<DiagnosticInstrumentationData>,
                                                            statisticsDetail: BreakpointInstrumentationFailDetails?,
                                                            userClassBytecode: List<Byte>? = null) {
  reportInstrumentationProblem(thisLogger(), message, e, diagnostics, statisticsDetail, userClassBytecode)
}

fun reportInstrumentationProblem(logger: Logger,
                                 message: String,
                                 e: Throwable?,
                                 diagnostics: List<DiagnosticInstrumentationData>,
                                 statisticsDetail: BreakpointInstrumentationFailDetails?,
                                 userClassBytecode: List<Byte>? = null) {
  // With no diagnostics there are no attachments and no statistics, so only the message and
  // statistics detail are logged.
  if (diagnostics.isEmpty()) {
    logger.error("(No instrumentation diagnostics) $message : statisticsDetail = $statisticsDetail", e)
  }
  else {
    buildList {
      // The bytes are written as text by joinToString, as a comma-separated list of values.
      if (userClassBytecode != null) {
        val userClassBytesAttachment = Attachment("user_class_bytecode.class", userClassBytecode.joinToString())
        userClassBytesAttachment.isIncluded = true
        add(userClassBytesAttachment)
      }
      // Source file contents and code fragments are attached only in internal mode, because they
      // expose user code.
      if (diagnostics.any() && ApplicationManager.getApplication().isInternal) {
        // Several diagnostics can belong to the same source file: include each file at most once
        // and qualify code fragment attachments by file and line.
        val reportedFiles = mutableSetOf<Any>()
        runReadActionBlocking {
          diagnostics.forEachIndexed { index, diagnostic ->
            val attachmentNameSuffix = if (diagnostics.size == 1) "" else "_${index + 1}"
            // If there is neither an explicit element nor a resolvable pointer, fileName is null
            // and the line is -1, so the fragment is named code_fragment_null_-1_id.txt.
            val contextElement = diagnostic.explicitContextElement ?: diagnostic.contextElementFromPointer
            val containingFile = contextElement?.containingFile
            val fileName = containingFile?.name

            // The add call returns false for a key already seen, so that file is not attached
            // again.
            if (containingFile != null && reportedFiles.add(reportedFileKey(containingFile))) {
              val fileAttachment = Attachment("opened_file_contents_${fileName}.txt", containingFile.text)
              fileAttachment.isIncluded = true
              add(fileAttachment)
            }

            val breakpointLine = breakpointLine(contextElement)
            val codeFragmentAttachment = Attachment("code_fragment_${fileName}_${breakpointLine}_id$attachmentNameSuffix.txt", diagnostic.text.text)
            codeFragmentAttachment.isIncluded = true
            add(codeFragmentAttachment)
          }
        }
      }
    }.let { attachments ->
      if (statisticsDetail != null) {
        // Each diagnostic gets its own statistics entry with the same reason, logged before the
        // error.
        diagnostics.forEach {
          BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(
            project = it.project,
            kind = it.instrumentationKind,
            reason = statisticsDetail,
            language = it.language
          )
        }
      }

      if (attachments.isEmpty()) {
        // Without attachments, a missing throwable is replaced by one that carries the message, so
        // the entry still has a stack trace.
        val e = e ?: Throwable(message)
        logger.error(message, e)
      }
      else {
        logger.error(message, e, *attachments.toTypedArray())
      }
    }
  }
}

/**
 * Prefers the original file's virtual file, so a copy and its original count as one file; it falls
 * back to the file's own virtual file, then to the original PsiFile.
 */
@PublishedApi
internal fun reportedFileKey(file: PsiFile): Any =
  file.originalFile.virtualFile ?: file.virtualFile ?: file.originalFile

@PublishedApi
internal fun breakpointLine(contextElement: PsiElement?): Int {
  val containingFile = contextElement?.containingFile ?: return -1
  val startOffset = contextElement.textOffset
  if (startOffset < 0) return -1
  val lineNumber = StringUtil.offsetToLineNumber(containingFile.text, startOffset)
  return if (lineNumber >= 0) lineNumber + 1 else -1
}

inline fun <reified T : Any> T.reportExceptionFromInstrumentationCompilation(e: Throwable, diagnostic: DiagnosticInstrumentationData) {
  // Invalid user code is only counted as INCORRECT_USER_CODE, with no error logged; any other
  // throwable is reported as an internal compiler error.
  val isJustInvalidUserCode = e is IncorrectCodeFragmentException
  if (isJustInvalidUserCode)
    BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(
      project = diagnostic.project,
      kind = diagnostic.instrumentationKind,
      reason = BreakpointInstrumentationFailDetails.INCORRECT_USER_CODE,
      language = diagnostic.language
    )
  else
    reportInstrumentationProblem(
      message = "Internal compiler error",
      e = e,
      diagnostics = listOf(diagnostic),
      statisticsDetail = BreakpointInstrumentationFailDetails.INTERNAL_COMPILER_ERROR
    )
}
