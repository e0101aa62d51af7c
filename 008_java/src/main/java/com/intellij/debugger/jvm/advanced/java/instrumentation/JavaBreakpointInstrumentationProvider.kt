/*
 * Turns the condition and/or log expression of a Java line breakpoint into a compiled class whose
 * bytecode is rewritten for instrumentation. getInstrumentationClassName resolves the breakpoint's
 * enclosing class or a failure reason; prepareForInstrumentation then requires that class to equal
 * restrictToClass, chooses the instrumentation kind, builds the fragment text (merging condition
 * and log into one code block for conditional logging) and passes it to compileCodeFragment. That
 * method compiles the fragment, parses the evaluator's call code to find the invoke call and its
 * arguments, rewrites the main class bytes, and stores the classes, descriptor and parameter names
 * on the compilation data. Each failure there is reported with a specific fail-details value and
 * yields null.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.compiler.CompilerManagerImpl
import com.intellij.debugger.engine.SuspendContext
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.evaluation.CodeFragmentKind
import com.intellij.debugger.engine.evaluation.IncorrectCodeFragmentException
import com.intellij.debugger.engine.evaluation.TextWithImportsImpl
import com.intellij.debugger.impl.DebuggerUtilsEx
import com.intellij.debugger.ui.breakpoints.JavaLineBreakpointType
import com.intellij.debugger.ui.impl.watch.CompilingEvaluatorImpl
import com.intellij.lang.Language
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.JavaSdkVersion
import com.intellij.psi.JavaCodeFragmentFactory
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiExpressionList
import com.intellij.psi.PsiExpressionStatement
import com.intellij.psi.PsiLocalVariable
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiMethodCallExpression
import com.intellij.psi.PsiNewExpression
import com.intellij.psi.PsiReferenceExpression
import com.intellij.psi.PsiStatement
import com.intellij.psi.PsiTypes
import com.intellij.psi.impl.source.tree.java.PsiIdentifierImpl
import com.intellij.psi.impl.source.tree.java.PsiReferenceExpressionImpl
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XBreakpoint

/**
 * Picks a variable name that occurs nowhere in the condition or log text, so the generated block
 * cannot clash with user identifiers. The base name is tried first, then the base with 0, 1, 2 and
 * so on appended. The test is by substring: if the texts contain only base0, the base itself is
 * also a substring of that, so both are rejected and base1 is returned.
 */
internal fun createUniqueConditionalLoggingResultName(conditionText: String, logText: String): String {
  val baseName = "__ijBreakpointInstrumentationLogResult"
  val existingText = conditionText + "\n" + logText
  var candidate = baseName
  var i = 0
  while (candidate in existingText) {
    candidate = baseName + i++
  }
  return candidate
}

/**
 * Joins the non-empty import strings with commas, dropping exact duplicates; e.g. imports "a.B",
 * "", "a.B" and "c.D" give "a.B,c.D". Duplicates are compared as whole strings, so "a.B,c.D" and
 * "c.D" are both kept.
 */
internal fun Array<out TextWithImports>.mergeImports(): String {
  return this.map { it.imports }
    .filter { it.isNotEmpty() }
    .distinct()
    .joinToString(",")
}

/**
 * The method name the generated call code must invoke on the fragment class; compileCodeFragment
 * checks the call shape against it and passes it to the bytecode adjustment.
 */
@Suppress("SpellCheckingInspection")
private const val evaluationMethodName = "invoke"

internal class JavaBreakpointInstrumentationProvider : JvmBreakpointInstrumentationProvider {
  /**
   * The class comparison is exact, so breakpoint types that subclass JavaLineBreakpointType are
   * not handled.
   */
  private fun canHandle(xBreakpoint: XBreakpoint<*>) : Boolean {
    return xBreakpoint.type.javaClass == JavaLineBreakpointType::class.java
  }

  /**
   * Returns null for breakpoints this provider does not handle, a fail result when the source
   * position, the PSI context element or a qualified enclosing class is missing, and otherwise the
   * result built from that class's qualified name.
   */
  override fun getInstrumentationClassName(project: Project, xBreakpoint: XBreakpoint<*>): InstrumentationClassNameOrFailResult? {
    if (!canHandle(xBreakpoint))
      return null

    val (vFile, position) = xBreakpoint.sourcePosition?.let {
      Pair(it.file, it.offset)
    } ?: return BreakpointInstrumentationFailDetails.NO_SOURCE_POSITION.asFailResult

    val element = XDebuggerUtil.getInstance().findContextElement(vFile, position, project, false)
      ?: return BreakpointInstrumentationFailDetails.NO_CONTEXT_ELEMENT.asFailResult
    // getParentOfType gives the innermost enclosing class; anonymous and local classes have no
    // qualified name, so a breakpoint inside one ends in a fail result.
    val containingClass = PsiTreeUtil.getParentOfType(element, PsiClass::class.java)
      ?: return BreakpointInstrumentationFailDetails.NO_CONTEXT_FROM_SUPPORTER.asFailResult
    val containingClassName = containingClass.qualifiedName
      ?: return BreakpointInstrumentationFailDetails.NO_CONTEXT_FROM_SUPPORTER.asFailResult
    return classNameResult(containingClassName)
  }

  /**
   * Unlike getInstrumentationClassName, every failure here returns null with no fail details. The
   * breakpoint must lie inside a method of a class whose qualified name equals restrictToClass.
   */
  override fun prepareForInstrumentation(
    project: Project,
    xBreakpoint: XBreakpoint<*>,
    restrictToClass: String,
    suspendContext: SuspendContext,
    instrumentationId: Int?
  ): PrepareInstrumentationResult? {
    if (!canHandle(xBreakpoint))
      return null

    val xSourcePosition = xBreakpoint.sourcePosition ?:  return null

    val element = XDebuggerUtil.getInstance().findContextElement(xSourcePosition.file, xSourcePosition.offset, project, false)
                  ?: return null
    val containingClass = PsiTreeUtil.getParentOfType(element, PsiClass::class.java)
                         ?: return null
    val containingMethod = PsiTreeUtil.getParentOfType(element, PsiMethod::class.java)
                           ?: return null
    val containingMethodName = containingMethod.name

    val containingClassName = containingClass.qualifiedName
                              ?: return null

    // A nested class has its own qualified name, so a breakpoint in an inner class is rejected
    // when restrictToClass names the outer class.
    if (containingClassName != restrictToClass) {
      return null
    }

    val conditionExpression = xBreakpoint.conditionExpression
    val logExpressionObject = xBreakpoint.logExpressionObject
    // The log expression is only used when the breakpoint does not suspend; for a suspending
    // breakpoint only the condition can be instrumented.
    val logExpression = if (xBreakpoint.suspendPolicy == SuspendPolicy.NONE) logExpressionObject else null

    val conditionText = TextWithImportsImpl.fromXExpression(conditionExpression)
    val logText = TextWithImportsImpl.fromXExpression(logExpression)

    // The kind follows from which texts are non-null: both give conditional logging, one gives its
    // own kind, and neither leaves nothing to instrument, so null is returned.
    val instrumentationKind = when {
      conditionText != null && logText != null -> BreakpointInstrumentationKind.CONDITIONAL_LOGGING
      conditionText != null -> BreakpointInstrumentationKind.CONDITIONAL
      logText != null -> BreakpointInstrumentationKind.LOGGING
      else -> return null
    }

    val text = when (instrumentationKind) {
      BreakpointInstrumentationKind.CONDITIONAL_LOGGING -> createConditionalLoggingText(conditionText!!, logText!!, element)
      BreakpointInstrumentationKind.CONDITIONAL -> conditionText!!
      BreakpointInstrumentationKind.LOGGING -> logText!!
    }

    // For conditional logging the merged block is what gets compiled, while the original condition
    // and log texts are kept separately as the breakpoint expressions.
    val breakpointExpressions = if (instrumentationKind == BreakpointInstrumentationKind.CONDITIONAL_LOGGING) {
      listOf(conditionText!!, logText!!)
    }
    else {
      listOf(text)
    }

    val instrumentationData = prepareInstrumentationBreakpoint(text, breakpointExpressions, instrumentationKind, element, suspendContext, instrumentationId)
                              ?: return null

    val instrumentationParameters = BreakpointInstrumentationParameters(containingClassName,
                                                                        containingMethodName,
                                                                        xSourcePosition.line + 1,
                                                                        instrumentationData.fragmentInfo)
    return PrepareInstrumentationResult(instrumentationParameters, instrumentationData.compilationData)
  }

  /**
   * Splits the log text into statements to run under the condition and a final value expression. A
   * semicolon is appended when missing so that a lone expression parses as a statement, e.g. foo()
   * becomes foo();. If the last top-level statement is an expression statement whose type is not
   * void, its text becomes the result and it is dropped from the statement list; otherwise all
   * statements are kept and no result expression is used.
   */
  private fun createConditionalLoggingText(conditionText: TextWithImports, logText: TextWithImports, contextElement: PsiElement): TextWithImports {
    val logTextWithTerminator = if (logText.text.trimEnd().endsWith(';')) {
      logText.text
    }
    else {
      logText.text + ";"
    }

    val javaFactory = JavaCodeFragmentFactory.getInstance(contextElement.project)
    val logCodeBlock = javaFactory.createCodeBlockCodeFragment(logTextWithTerminator, contextElement, true)
    // Adding the log text's imports lets its types resolve when the type of the last expression is
    // computed.
    if (logText.imports.isNotEmpty()) {
      logCodeBlock.addImportsFromString(logText.imports)
    }

    val topLevelStatements = logCodeBlock.children.filterIsInstance<PsiStatement>()
    val lastExpressionStatement = topLevelStatements.lastOrNull() as? PsiExpressionStatement
    val lastExpression = lastExpressionStatement?.expression
    val resultExpressionText = lastExpression?.takeIf { it.type != PsiTypes.voidType() }?.text
    val statementsBeforeResultExpression = if (resultExpressionText == null) topLevelStatements else topLevelStatements.dropLast(1)
    val conditionalLoggingResultName = createUniqueConditionalLoggingResultName(conditionText.text, logText.text)

    return createConditionalLoggingText(conditionText, logText, statementsBeforeResultExpression, resultExpressionText, conditionalLoggingResultName)
  }

  /**
   * Builds one Java block: a String variable starts as null, and only when the condition holds are
   * the preceding log statements run and the variable assigned; the block ends with the bare
   * variable name as its value. For condition x > 0, log text foo(); bar() and name r it reads:
   * String r = null; if (x > 0) { foo(); r = String.valueOf(bar()); } r. With no result expression
   * the variable is set to the string "void", so a false condition is the only path that leaves it
   * null.
   */
  private fun createConditionalLoggingText(
    conditionText: TextWithImports,
    logText: TextWithImports,
    statementsBeforeResultExpression: List<PsiStatement>,
    resultExpressionText: String?,
    conditionalLoggingResultName: String
  ): TextWithImports {
    val resultValueText = if (resultExpressionText != null) "java.lang.String.valueOf($resultExpressionText)" else "\"void\""

    val conditionalLoggingCodeBlock = buildString {
      appendLine("java.lang.String $conditionalLoggingResultName = null;")
      appendLine("if (${conditionText.text}) {")
      for (statement in statementsBeforeResultExpression) {
        appendLine(statement.text)
      }
      appendLine("$conditionalLoggingResultName = $resultValueText;")
      appendLine("}")
      append(conditionalLoggingResultName)
    }

    // The log text's file type is preferred, falling back to the condition's.
    val fileType = logText.fileType ?: conditionText.fileType
    return TextWithImportsImpl(
      CodeFragmentKind.CODE_BLOCK,
      conditionalLoggingCodeBlock,
      arrayOf(conditionText, logText).mergeImports(),
      fileType
    )
  }

  /**
   * Wraps a successful compilation into the fragment info (generated class, entry method,
   * rewritten descriptor and argument names) that prepareForInstrumentation returns alongside the
   * compilation data.
   */
  private fun prepareInstrumentationBreakpoint(
    text: TextWithImports,
    breakpointExpressions: List<TextWithImports>,
    instrumentationKind: BreakpointInstrumentationKind,
    contextElement: PsiElement,
    suspendContext: SuspendContext,
    instrumentationId: Int?
  ): PrepareInstrumentationCompilationResult? {
    val project = contextElement.project
    val javaCompilationData = compileCodeFragment(contextElement, project, text, breakpointExpressions, suspendContext, instrumentationKind, instrumentationId)
                              ?: return null

    val fragmentInfo = InstrumentationFragmentInfo(javaCompilationData.className,
                                                   getFragmentEntryMethodName(),
                                                   javaCompilationData.methodDescriptor!!,
                                                   javaCompilationData.parameterNames!!)
    return PrepareInstrumentationCompilationResult(fragmentInfo, javaCompilationData)
  }

  /**
   * Compiles the text into a class named after the instrumentation id and rewrites that class for
   * instrumentation. A given instrumentationId is reused; without one, a new id is requested from
   * the process's instrumentation breakpoint manager. Fragments that have output variables are
   * rejected and only counted in statistics; other failures go through reportProblem or
   * reportInstrumentationProblem.
   */
  private fun compileCodeFragment(contextElement: PsiElement,
                                  project: Project,
                                  text: TextWithImports,
                                  breakpointExpressions: List<TextWithImports>,
                                  suspendContext: SuspendContext,
                                  instrumentationKind: BreakpointInstrumentationKind,
                                  instrumentationId: Int?): JavaInstrumentationCompilationData? {
      // Requires a SuspendContextImpl; the cast throws for any other implementation.
      val suspendContextImpl = suspendContext as SuspendContextImpl
      // The language is taken from the text when it can be determined, otherwise Java is assumed.
      val language = languageFromTextWithImports(text) ?: JavaLanguage.INSTANCE
      val instrumentationData = diagnosticsInstrumentationDataWithPtr(language, text, project, instrumentationKind, contextElement)
      val breakpointId = instrumentationId ?:
              suspendContextImpl.debugProcess.instrumentationBreakpointManager.requestInstrumentationId()

      val javaCompilationData = JavaInstrumentationCompilationData(breakpointId, instrumentationData, instrumentationKind, text, breakpointExpressions)
      // Compiled classes already present for the same text are returned without recompiling.
      if (javaCompilationData.classObjects != null && javaCompilationData.instrumentedExpression == text) {
          return javaCompilationData
      }

      // Otherwise the text is recorded and any previous classes are cleared before compiling.
      javaCompilationData.instrumentedExpression = text
      javaCompilationData.classObjects = null

      val evaluatorBuilder = DebuggerUtilsEx.getCodeFragmentFactory(contextElement, null)

      val generatedClassName = javaCompilationData.className
      // The evaluator compiles the user fragment into a class named generatedClassName; the lambda
      // supplies the PSI code fragment built from the text in the breakpoint's context.
      val evaluator = CompilingEvaluatorImpl.create(project, contextElement, generatedClassName) {
          evaluatorBuilder.createPsiCodeFragment(text, contextElement, project)
      }

      if (evaluator == null) {
          reportProblem(language, text, project, instrumentationKind, contextElement,
                        "No Java expression evaluator found",
                        BreakpointInstrumentationFailDetails.JAVA_COMPILING_EVALUATOR_UNAVAILABLE)
          return null
      }

      val extractedData = evaluator.lightMethodObjectExtractedData
      // A fragment with output variables is logged as changing local variables and not
      // instrumented; unlike the other failures, this only reaches statistics.
      if (extractedData.hasOutputVariables()) {
          BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(
              project, instrumentationKind,
              BreakpointInstrumentationFailDetails.BREAKPOINT_CHANGES_LOCAL_VARIABLES, language)
          return null
      }

      val classObjects = try {
          // The target VM's version selects the Java version to compile for.
          val runtimeVersion = JavaSdkVersion.fromVersionString(suspendContextImpl.virtualMachineProxy.version())
          evaluator.compile(runtimeVersion)!!
      }
      catch (e: Throwable) {
          // Control-flow exceptions such as cancellation are rethrown before any reporting.
          rethrowControlFlowException(e)
          val data = localDiagnosticInstrumentationData(language, text, project, instrumentationKind, contextElement)
          // Errors in the user's code are only counted in statistics, while any other throwable is
          // reported as an internal compiler error together with the exception.
          if (e is IncorrectCodeFragmentException) {
              BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(
                  data.project, data.instrumentationKind,
                  BreakpointInstrumentationFailDetails.INCORRECT_USER_CODE, data.language)
          } else {
              reportInstrumentationProblem("Internal compiler error", e, listOf(data),
                                           BreakpointInstrumentationFailDetails.INTERNAL_COMPILER_ERROR)
          }
          return null
      }

      // The evaluator's call code, the snippet that creates and invokes the generated class, is
      // parsed into PSI in the context of the extracted data's anchor, inside a read action, so
      // its shape can be checked below.
      val newEvaluatorPsi = runReadAction {
          val callCode = evaluator.callCode
          val copyContext = evaluator.lightMethodObjectExtractedData.anchor
          DebuggerUtilsEx.findAppropriateCodeFragmentFactory(callCode, copyContext)
              .createPsiCodeFragment(callCode, copyContext, project)
      }

      val declarations = PsiTreeUtil.findChildrenOfType(newEvaluatorPsi, PsiLocalVariable::class.java)

      // The call code must declare exactly one local named result; zero or several both count as
      // missing.
      val declarationResult = declarations.singleOrNull { it.name == "result" }
      if (declarationResult == null) {
          reportProblem(language, text, project, instrumentationKind, contextElement,
                        "Expected only one local variable in the generated code fragment",
                        BreakpointInstrumentationFailDetails.RESULT_VALUE_IS_MISSING_IN_FRAGMENT_PSI)
          return null
      }

      val resultInitializer = declarationResult.initializer

      val invokePossibleCall = resultInitializer as? PsiMethodCallExpression
      if (invokePossibleCall == null) {
          reportProblem(language, text, project, instrumentationKind, contextElement,
                        "Expected local variable initializer to be a method call",
                        BreakpointInstrumentationFailDetails.RESULT_INIT_IS_NOT_METHOD_CALL)
          return null
      }

      // Stays null when result is initialized by the invoke call itself.
      var resultGetterName: String? = null

      // Two shapes are accepted: result initialized directly by the invoke call, or result =
      // v.getter() where v is another local initialized by the invoke call. For result =
      // r.getValue() with r = new G(a).invoke(b), resultGetterName becomes getValue and the invoke
      // call is taken from r's initializer.
      val invokeCall = if (invokePossibleCall.methodExpression.referenceName != evaluationMethodName) {
          resultGetterName = invokePossibleCall.methodExpression.referenceName
          val qualifier = invokePossibleCall.methodExpression.qualifierExpression as? PsiReferenceExpression
          val resultInvokeName = qualifier?.referenceName
          val resultInvokeDeclaration = declarations.singleOrNull { it.name == resultInvokeName }
          resultInvokeDeclaration?.initializer as? PsiMethodCallExpression
                        ?: run {
                            reportProblem(language, text, project, instrumentationKind, contextElement,
                                          "Expected local variable initializer to be a method call",
                                          BreakpointInstrumentationFailDetails.RESULT_INIT_IS_NOT_METHOD_CALL)
                            return null
                        }
      } else {
          invokePossibleCall
      }

      // Method reference of the invoke call on the generated class
      val classRef = invokeCall.methodExpression

      // Applies to both shapes: the call used from here on must be the invoke call.
      if (classRef.referenceName != evaluationMethodName) {
          reportProblem(language, text, project, instrumentationKind, contextElement,
                        "Expected method call name to be 'invoke', but got '${classRef.referenceName}'",
                        BreakpointInstrumentationFailDetails.WRONG_INVOCATION_METHOD_NAME)
          return null
      }

      // Arguments of the invoke call and the anon class constructor call or reference to it using static method
      val constructorArgumentsList = invokeCall.argumentList
      // The qualifier shows how the class is created: a reference to the generated class means a
      // static call, a new expression means a constructor call.
      val classConstructorRef = classRef.qualifierExpression

      // Original anon class binary data
      val classObjectInfo = classObjects.singleOrNull { it.className == generatedClassName }
      if (classObjectInfo == null) {
          reportProblem(language, text, project, instrumentationKind, contextElement,
                        "Cannot find class object for $generatedClassName",
                        BreakpointInstrumentationFailDetails.MAIN_FRAGMENT_CLASS_OBJECT_MISSING)
          return null
      }

      val originalBinary = classObjectInfo.content
      if (originalBinary == null) {
          reportProblem(language, text, project, instrumentationKind, contextElement,
                        "Cannot find class object content for $generatedClassName",
                        BreakpointInstrumentationFailDetails.CLASS_BINARY_CODE_MISSING)
          return null
      }

      val instrumentedData: Pair<ByteArray, String>
      var classCtorParameters: PsiExpressionList? = null
      when (classConstructorRef) {
          // classes created using static method
          is PsiReferenceExpressionImpl -> {
              // Validate reference to static method of anon class that we are currently in
              if (classConstructorRef.classNameText != generatedClassName) {
                  reportProblem(language, text, project, instrumentationKind, contextElement,
                                "Expected new expression or static call",
                                BreakpointInstrumentationFailDetails.UNEXPECTED_FRAGMENT_CALL_SHAPE)
                  return null
              }
              // The cast assumes the name element is a PsiIdentifierImpl.
              if ((classRef.referenceNameElement as PsiIdentifierImpl).text != evaluationMethodName) {
                  reportProblem(language, text, project, instrumentationKind, contextElement,
                                "Unexpected method call with name '${classRef.referenceName}'",
                                BreakpointInstrumentationFailDetails.WRONG_INVOCATION_METHOD_NAME)
                  return null
              }

              // Rewrites the static-call form; the returned pair is the new class bytes and the
              // descriptor later stored as methodDescriptor.
              instrumentedData = adjustClassForInstrumentation(
                  instrumentationId = breakpointId,
                  originalBytes = originalBinary,
                  fragmentMethodName = evaluationMethodName,
                  instrumentationKind = instrumentationKind,
                  resultGetterName = resultGetterName
              )
          }

          // classes created using regular constructor
          is PsiNewExpression -> {
              // Keep anon class constructor parameters
              classCtorParameters = classConstructorRef.argumentList
                  ?: run {
                      reportProblem(language, text, project, instrumentationKind, contextElement,
                                    "Expected argument list in ${classRef.text}",
                                    BreakpointInstrumentationFailDetails.FRAGMENT_CLASS_CTOR_ARGS_MISSING)
                      return null
                  }

              // The constructor form uses its own rewrite; the constructor arguments kept above
              // become the leading parameter names.
              instrumentedData = adjustClassForInstrumentationConstructorAndCall(
                  instrumentationId = breakpointId,
                  originalBytes = originalBinary,
                  fragmentMethodName = evaluationMethodName,
                  instrumentationKind = instrumentationKind,
                  resultGetterName = resultGetterName
              )
          }

          else -> {
              reportProblem(language, text, project, instrumentationKind, contextElement,
                            "Expected new expression or static call",
                            BreakpointInstrumentationFailDetails.UNEXPECTED_FRAGMENT_CALL_SHAPE)
              return null
          }
      }

      val (instrumentedClassBytes, instrumentedDescriptor) = instrumentedData
      val argumentsNames = mutableListOf<String>()
      // Parameter names are the constructor arguments followed by the invoke arguments, in source
      // order; e.g. new G(a, b).invoke(c) gives [a, b, c]. Each argument must be a plain variable
      // reference, so a literal or call argument rejects the fragment.
      val args = classCtorParameters?.expressions.orEmpty().toList() + constructorArgumentsList.expressions
      for (expr in args) {
          val name = (expr as? PsiReferenceExpression)?.referenceName
          if (name == null) {
              reportProblem(language, text, project, instrumentationKind, contextElement,
                            "Expected reference name",
                            BreakpointInstrumentationFailDetails.MISSING_ARGUMENT_REFERENCE_NAME)
              return null
          }
          argumentsNames.add(name)
      }

      // The instrumented class goes first, followed by all other compiled classes
      val newClassObject = CompilerManagerImpl.CompiledClass(classObjectInfo.path, classObjectInfo.className, instrumentedClassBytes)
      val classObjectsWithReplacement = listOf(newClassObject) + classObjects.filter { it != classObjectInfo }

      // Results are stored on the data object, which the compiled-text check near the start of
      // this method reads.
      javaCompilationData.classObjects = classObjectsWithReplacement
      javaCompilationData.methodDescriptor = instrumentedDescriptor
      javaCompilationData.parameterNames = argumentsNames

      return javaCompilationData
  }

  /**
   * Builds local diagnostic data for the fragment and reports the message with the given fail
   * details and no exception.
   */
  private fun reportProblem(language: Language,
                            text: TextWithImports,
                            project: Project,
                            instrumentationKind: BreakpointInstrumentationKind,
                            contextElement: PsiElement,
                            message: String,
                            evaluationFailureDetails: BreakpointInstrumentationFailDetails) {
      val data = localDiagnosticInstrumentationData(language, text, project, instrumentationKind, contextElement)
      reportInstrumentationProblem(message, data, evaluationFailureDetails)
  }
}
