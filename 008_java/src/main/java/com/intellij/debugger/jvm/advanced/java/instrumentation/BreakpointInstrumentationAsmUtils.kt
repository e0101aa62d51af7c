/*
 * Rewrites a compiled class with ASM so that it gains a synthetic static entry method, and on the
 * debugger side places a one-shot breakpoint back in user code after an instrumented hit. The
 * public adjust functions choose a generator from BreakpointInstrumentationKind and pass it to a
 * class visitor. While ClassReader streams the class into a ClassWriter that recomputes frames and
 * maxs, the visitor fills Ref holders with the class name and descriptors, and the functions
 * return the new bytes with one descriptor. Each generated entry first checks a static volatile
 * isDisabled flag and routes any Throwable from the visitor-emitted call to breakpointHit.
 * Depending on the kind, the entry then reports a true result, prints a String, or passes it to
 * LogCaptureStorage.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.InstrumentedTechnicalBreakpointHit
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.requests.Requestor
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.debugger.ui.breakpoints.LineBreakpoint
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.sun.jdi.AbsentInformationException
import com.sun.jdi.Location
import com.sun.jdi.Method
import com.sun.jdi.ReferenceType
import com.sun.jdi.event.LocatableEvent
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Label
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import kotlin.jvm.internal.Ref

/**
 * Every reference or array argument is widened to this type, so entry descriptors name no user
 * classes; it is also the element type of Ref$ObjectRef.
 */
private val objectType: Type = Type.getObjectType("java/lang/Object")

/**
 * Keys are exact internal names of Kotlin's captured-variable holders. An argument of such a type
 * travels as its element value and is rewrapped into a fresh holder before the call.
 */
private val kotlinRefElementTypes: Map<String, Type> = mapOf(
  "kotlin/jvm/internal/Ref\$BooleanRef" to Type.BOOLEAN_TYPE,
  "kotlin/jvm/internal/Ref\$ByteRef" to Type.BYTE_TYPE,
  "kotlin/jvm/internal/Ref\$ShortRef" to Type.SHORT_TYPE,
  "kotlin/jvm/internal/Ref\$IntRef" to Type.INT_TYPE,
  "kotlin/jvm/internal/Ref\$LongRef" to Type.LONG_TYPE,
  "kotlin/jvm/internal/Ref\$FloatRef" to Type.FLOAT_TYPE,
  "kotlin/jvm/internal/Ref\$DoubleRef" to Type.DOUBLE_TYPE,
  "kotlin/jvm/internal/Ref\$CharRef" to Type.CHAR_TYPE,
  "kotlin/jvm/internal/Ref\$ObjectRef" to objectType
)

fun adjustClassForInstrumentationConstructorAndCall(
  instrumentationId: Int,
  originalBytes: ByteArray,
  fragmentMethodName: String,
  instrumentationKind: BreakpointInstrumentationKind,
  resultGetterName: String? = null
): Pair<ByteArray, String> {
  // Only CONDITIONAL asks the visitor to unbox a Boolean result, because generateCheckMethod
  // branches on an int-sized value with IFEQ.
  val isConditional = instrumentationKind == BreakpointInstrumentationKind.CONDITIONAL
  return adjustClassForInstrumentationConstructorAndCall(originalBytes, fragmentMethodName, resultGetterName, isConditional)
  { cv, descriptor, className, returnType, methodVisitor ->
    when (instrumentationKind) {
      // The visitor supplies cv, the entry descriptor, the class name, the return type and an
      // emitter for the wrapped call; generateCheckMethod ignores the return type.
      BreakpointInstrumentationKind.CONDITIONAL -> generateCheckMethod(cv, descriptor, className, methodVisitor)
      BreakpointInstrumentationKind.LOGGING -> generateLoggingMethod(instrumentationId, cv, descriptor, className, returnType, methodVisitor)
      BreakpointInstrumentationKind.CONDITIONAL_LOGGING -> generateConditionalLoggingMethod(instrumentationId, cv, descriptor, className, methodVisitor)
    }
  }
}

private fun adjustClassForInstrumentationConstructorAndCall(
  originalBytes: ByteArray,
  conditionMethodName: String,
  resultGetterName: String?,
  shouldUnboxBooleanResult: Boolean,
  wrapperEntryGenerator: (ClassVisitor, String, String, String, (MethodVisitor) -> Unit) -> Unit,
): Pair<ByteArray, String> {
  val classReader = ClassReader(originalBytes)
  // Passing the reader lets ASM reuse the original constant pool. COMPUTE_FRAMES is needed because
  // the generated code adds branches and exception handlers that require stack map frames.
  val classWriter = ClassWriter(classReader, ClassWriter.COMPUTE_FRAMES or ClassWriter.COMPUTE_MAXS)

  // These holders are written by the visitor during accept and are read only after accept returns.
  val classConstructorDescriptor = Ref.ObjectRef<String?>()
  val methodDescriptor = Ref.ObjectRef<String?>()
  val resultGetterDescriptor = Ref.ObjectRef<String?>()
  val generatedDescriptor = Ref.ObjectRef<String?>()
  val className = Ref.ObjectRef<String>()
  val classVisitor = InstrumentationConstructorAndCallClassVisitor(classWriter,
                                                    className,
                                                    classConstructorDescriptor,
                                                    conditionMethodName,
                                                    methodDescriptor,
                                                    resultGetterName,
                                                    resultGetterDescriptor,
                                                    generatedDescriptor,
                                                    wrapperEntryGenerator,
                                                    shouldUnboxBooleanResult)

  classReader.accept(classVisitor, 0)

  // If the visitor never set generatedDescriptor, this throws UninitializedPropertyAccessException
  // instead of returning a null descriptor.
  return classWriter.toByteArray() to (generatedDescriptor.element ?: throw UninitializedPropertyAccessException("lateinit property generatedDescriptor has not been initialized"))
}


fun adjustClassForInstrumentation(
  instrumentationId: Int,
  originalBytes: ByteArray,
  fragmentMethodName: String,
  instrumentationKind: BreakpointInstrumentationKind,
  resultGetterName: String? = null
): Pair<ByteArray, String> {
  val isConditional = instrumentationKind == BreakpointInstrumentationKind.CONDITIONAL
  // This is the same kind-to-generator dispatch as
  // adjustClassForInstrumentationConstructorAndCall, but it goes through
  // InstrumentationClassVisitor, which also receives a return-type holder.
  return adjustClassForInstrumentation(originalBytes, fragmentMethodName, resultGetterName, isConditional)
  { cv, descriptor, className, returnType, methodVisitor ->
    when (instrumentationKind) {
      BreakpointInstrumentationKind.CONDITIONAL -> generateCheckMethod(cv, descriptor, className, methodVisitor)
      BreakpointInstrumentationKind.LOGGING -> generateLoggingMethod(instrumentationId, cv, descriptor, className, returnType, methodVisitor)
      BreakpointInstrumentationKind.CONDITIONAL_LOGGING -> generateConditionalLoggingMethod(instrumentationId, cv, descriptor, className, methodVisitor)
    }
  }
}

private fun adjustClassForInstrumentation(
  originalBytes: ByteArray,
  conditionMethodName: String,
  resultGetterName: String?,
  shouldUnboxBooleanResult: Boolean,
  wrapperEntryGenerator: (ClassVisitor, String, String, String, (MethodVisitor) -> Unit) -> Unit,
): Pair<ByteArray, String> {
  val classReader = ClassReader(originalBytes)
  val classWriter = ClassWriter(classReader, ClassWriter.COMPUTE_FRAMES or ClassWriter.COMPUTE_MAXS)

  val className = Ref.ObjectRef<String>()
  val curConditionMethodDescriptor = Ref.ObjectRef<String?>()
  val checkMethodDescriptor = Ref.ObjectRef<String?>()
  val returnType = Ref.ObjectRef<String?>()
  val resultGetterDescriptor = Ref.ObjectRef<String?>()

  val classVisitor = InstrumentationClassVisitor(classWriter,
                                                 className,
                                                 conditionMethodName,
                                                 curConditionMethodDescriptor,
                                                 returnType,
                                                 checkMethodDescriptor,
                                                 resultGetterName,
                                                 resultGetterDescriptor,
                                                 wrapperEntryGenerator,
                                                 shouldUnboxBooleanResult)
  classReader.accept(classVisitor, 0)

  // The `!!` throws NullPointerException when the visitor left checkMethodDescriptor unset.
  return classWriter.toByteArray() to checkMethodDescriptor.element!!
}

/**
 * Example: (String, int[], Ref$IntRef, long) gives (Ljava/lang/Object;Ljava/lang/Object;IJ)V. The
 * return type is always void.
 */
fun createInstrumentationMethodDescriptor(argumentTypes: List<Type>): String {
  return Type.getMethodDescriptor(
    Type.VOID_TYPE, *argumentTypes.map { adjustedArgumentType(it) }.toTypedArray()
  )
}

fun hasKotlinRefParameter(argumentTypes: List<Type>): Boolean {
  // Arrays of holders have sort ARRAY, so they do not count.
  return argumentTypes.any { kotlinRefElementType(it) != null }
}

internal fun adjustedArgumentType(type: Type): Type {
  // A holder becomes its element type, an object or array becomes Object, and a primitive is kept
  // unchanged.
  return kotlinRefElementType(type) ?: when (type.sort) {
    Type.OBJECT, Type.ARRAY -> objectType
    else -> type
  }
}

/**
 * Loads the parameters laid out by createInstrumentationMethodDescriptor from consecutive local
 * slots, converts each one back to the type that descriptor expects, then invokes owner.name.
 * Example: for (JLjava/lang/String;Lkotlin/jvm/internal/Ref$IntRef;)V with initialVarIndex 0, the
 * long is read from slot 0, the String from slot 2 (ALOAD then CHECKCAST), and the int from slot 3
 * and wrapped; the function returns 4, the first slot after the arguments.
 */
internal fun MethodVisitor.generateCallWithAdjustedArguments(
  owner: String,
  name: String,
  descriptor: String,
  methodCallOpcode: Int,
  initialVarIndex: Int,
  temporaryLocalVarsStart: Int
): Int {
  val methodType = Type.getMethodType(descriptor)
  val argumentTypes = methodType.argumentTypes
  var varIndex = initialVarIndex

  for (argType in argumentTypes) {
    val adjustedArgType = adjustedArgumentType(argType)
    // The load opcode comes from the adjusted type, so an IntRef parameter is read with ILOAD and
    // an object with ALOAD.
    visitVarInsn(adjustedArgType.getOpcode(Opcodes.ILOAD), varIndex)

    val refElementType = kotlinRefElementType(argType)
    // The holder check must come first, because Ref$ObjectRef also adjusts to Object and must be
    // wrapped, not cast.
    if (refElementType != null) {
      wrapKotlinRefArgument(this, argType, refElementType, temporaryLocalVarsStart)
    }
    else if (adjustedArgType == objectType) {
      castReferenceArgument(this, argType)
    }

    // A long or double takes two slots; every other type takes one.
    varIndex += adjustedArgType.getSize()
  }

  // The interface flag is false, so owner must be a class and not an interface.
  visitMethodInsn(methodCallOpcode, owner, name, descriptor, false)

  return varIndex
}

/**
 * Expects the element value on top of the stack and leaves a single holder whose element field
 * holds that value. The value is parked in temporaryVarIndex while the holder is built, and that
 * slot is reused for every holder argument. It must lie outside the argument slots and have room
 * for a two-slot long or double.
 */
private fun wrapKotlinRefArgument(mv: MethodVisitor, refType: Type, elementType: Type, temporaryVarIndex: Int) {
  mv.visitVarInsn(elementType.getOpcode(Opcodes.ISTORE), temporaryVarIndex)
  mv.visitTypeInsn(Opcodes.NEW, refType.internalName)
  mv.visitInsn(Opcodes.DUP)
  mv.visitMethodInsn(Opcodes.INVOKESPECIAL, refType.internalName, "<init>", "()V", false)
  mv.visitInsn(Opcodes.DUP)
  mv.visitVarInsn(elementType.getOpcode(Opcodes.ILOAD), temporaryVarIndex)
  mv.visitFieldInsn(Opcodes.PUTFIELD, refType.internalName, "element", elementType.descriptor)
}

private fun kotlinRefElementType(type: Type): Type? {
  // Primitives and arrays have no holder type, so they return null.
  if (type.sort != Type.OBJECT) return null
  return kotlinRefElementTypes[type.internalName]
}

private fun castReferenceArgument(mv: MethodVisitor, type: Type) {
  // The cast restores the static type the callee's descriptor requires; a mismatched value throws
  // ClassCastException at run time.
  mv.visitTypeInsn(Opcodes.CHECKCAST, type.getInternalName())
}

/**
 * These names and the descriptor are shared through getters, so other code refers to the same
 * members. breakpointHit takes a Throwable, or null, and returns void.
 */
private val breakpointHitMethodName = "breakpointHit"
fun getBreakpointHitMethodName(): String = breakpointHitMethodName
private val fragmentEntryMethodName = "fragmentEntry"
fun getFragmentEntryMethodName(): String = fragmentEntryMethodName
private val breakpointHitDescriptor: String = Type.getMethodDescriptor(Type.VOID_TYPE,
                                                                       Type.getObjectType("java/lang/Throwable")
)
fun getBreakpointHitDescriptor(): String = breakpointHitDescriptor

/**
 * This is the name of the static flag that each generated entry reads first; a true value makes
 * the entry return at once.
 */
const val isBreakpointDisabledFieldName = "isDisabled"

private fun generateDisabledField(cv: ClassVisitor) {
  // The field is private static volatile boolean with initial constant 0, so it starts false.
  val fieldVisitor = cv.visitField(Opcodes.ACC_PRIVATE or Opcodes.ACC_STATIC or Opcodes.ACC_VOLATILE,
                                   isBreakpointDisabledFieldName,
                                   Type.BOOLEAN_TYPE.descriptor,
                                   null,
                                   0)
  fieldVisitor.visitEnd()
}

/**
 * These are hooks in the runtime agent class that only the conditional entry calls, one before the
 * wrapped call and one after it.
 */
private val instrumentationBreakpointTransformerInternalName =
  "com/intellij/rt/debugger/agent/InstrumentationBreakpointTransformer"
private val enterBreakpointCheckInternalMethodName = "enterBreakpointCheckInternal"
private val enterBreakpointCheckInternalDescriptor = Type.getMethodDescriptor(
  Type.BOOLEAN_TYPE
)
private val checkIsDoneMethodName = "checkIsDone"
private val checkIsDoneDescriptor = Type.getMethodDescriptor(Type.VOID_TYPE)

/**
 * Emits isDisabled and fragmentEntry. The entry calls breakpointHit(null) when the wrapped call
 * returns true, and breakpointHit(throwable) when the call throws. Both paths then call
 * checkIsDone.
 */
private fun generateCheckMethod(cv: ClassVisitor, descriptor: String, className: String, callGenerator: (MethodVisitor) -> Unit) {
  generateDisabledField(cv)

  val mv = cv.visitMethod(Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC or Opcodes.ACC_SYNTHETIC, fragmentEntryMethodName, descriptor, null, null)
  mv.visitCode()

  val returnLabel = Label()

  mv.visitFieldInsn(Opcodes.GETSTATIC, className, isBreakpointDisabledFieldName, Type.BOOLEAN_TYPE.descriptor)
  // When disabled, the entry jumps straight to RETURN and also skips checkIsDone.
  mv.visitJumpInsn(Opcodes.IFNE, returnLabel)

  mv.visitMethodInsn(
    Opcodes.INVOKESTATIC,
    instrumentationBreakpointTransformerInternalName,
    enterBreakpointCheckInternalMethodName,
    enterBreakpointCheckInternalDescriptor,
    false
  )
  // A true result from enterBreakpointCheckInternal likewise skips the call and checkIsDone.
  mv.visitJumpInsn(Opcodes.IFNE, returnLabel)

  // start try
  val startTry = Label()
  val endTry = Label()
  val catchBlock = Label()
  val afterTryCatch= Label()
  mv.visitTryCatchBlock(startTry, endTry, catchBlock, "java/lang/Throwable")
  mv.visitLabel(startTry)
  // The emitter must leave an int-sized value on the stack, with 0 meaning false.
  callGenerator(mv)
  // The try range ends before the branch, so the breakpointHit calls below are not covered by the
  // handler.
  mv.visitLabel(endTry)
  mv.visitJumpInsn(Opcodes.IFEQ, afterTryCatch)
  // A null Throwable marks a true condition rather than a failure.
  mv.visitInsn(Opcodes.ACONST_NULL)
  mv.visitMethodInsn(Opcodes.INVOKESTATIC, className, breakpointHitMethodName, breakpointHitDescriptor, false)
  mv.visitJumpInsn(Opcodes.GOTO, afterTryCatch)
  mv.visitLabel(catchBlock)
  // On handler entry the caught Throwable is the only stack item and becomes the argument of
  // breakpointHit.
  mv.visitMethodInsn(Opcodes.INVOKESTATIC, className, breakpointHitMethodName, breakpointHitDescriptor, false)
  mv.visitLabel(afterTryCatch)

  // This is reached after a true result, a false result, or an exception.
  mv.visitMethodInsn(
    Opcodes.INVOKESTATIC,
    instrumentationBreakpointTransformerInternalName,
    checkIsDoneMethodName,
    checkIsDoneDescriptor,
    false
  )

  mv.visitLabel(returnLabel)
  mv.visitInsn(Opcodes.RETURN)

  // Zero maxs are passed here because the writer was created with COMPUTE_MAXS.
  mv.visitMaxs(0, 0)
  mv.visitEnd();
}

internal fun generateBreakpointHitMethod(cv: ClassVisitor) {
  // The body is a bare RETURN, so the call has no effect in the target beyond the call itself.
  val mv = cv.visitMethod(Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC or Opcodes.ACC_SYNTHETIC, breakpointHitMethodName, breakpointHitDescriptor, null, null)
  mv.visitCode()

  mv.visitInsn(Opcodes.RETURN)
  mv.visitMaxs(1, 1)
  mv.visitEnd();
}

/**
 * Emits an entry that turns the wrapped call's result into a String and prints or stores it. A
 * Throwable instead goes to breakpointHit. No agent hooks are called here.
 */
private fun generateLoggingMethod(
  instrumentationId: Int,
  cv: ClassVisitor,
  descriptor: String,
  className: String,
  returnType: String,
  callGenerator: (MethodVisitor) -> Unit
) {
  generateDisabledField(cv)

  val mv = cv.visitMethod(Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC or Opcodes.ACC_SYNTHETIC, fragmentEntryMethodName, descriptor, null, null)
  mv.visitCode()

  val returnLabel = Label()
  mv.visitFieldInsn(Opcodes.GETSTATIC, className, isBreakpointDisabledFieldName, Type.BOOLEAN_TYPE.descriptor)
  mv.visitJumpInsn(Opcodes.IFNE, returnLabel)

  // start try
  val startTry = Label()
  val endTry = Label()
  val catchBlock = Label()
  mv.visitTryCatchBlock(startTry, endTry, catchBlock, "java/lang/Throwable")

  mv.visitLabel(startTry)
  callGenerator(mv)
  // This uses returnType to pick the String.valueOf overload, or "void" when there is no value.
  generateStringValueOf(mv, returnType)
  generateLoggingOutput(instrumentationId, mv)

  // end try
  mv.visitLabel(endTry)
  // returnLabel sits right after the try range, so the normal and disabled paths share one RETURN;
  // the handler below is reached only by an exception.
  mv.visitLabel(returnLabel)
  mv.visitInsn(Opcodes.RETURN)

  // start catch
  mv.visitLabel(catchBlock)
  mv.visitMethodInsn(Opcodes.INVOKESTATIC, className, breakpointHitMethodName, breakpointHitDescriptor, false)
  mv.visitInsn(Opcodes.RETURN)

  mv.visitMaxs(0, 0)
  mv.visitEnd();
}

/**
 * Emits an entry that logs the wrapped call's result only when it is not null. Because the output
 * step's descriptors take a String, a non-null result must be a String.
 */
private fun generateConditionalLoggingMethod(
  instrumentationId: Int,
  cv: ClassVisitor,
  descriptor: String,
  className: String,
  callGenerator: (MethodVisitor) -> Unit
) {
  generateDisabledField(cv)

  val mv = cv.visitMethod(Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC or Opcodes.ACC_SYNTHETIC, fragmentEntryMethodName, descriptor, null, null)
  mv.visitCode()

  val returnLabel = Label()
  mv.visitFieldInsn(Opcodes.GETSTATIC, className, isBreakpointDisabledFieldName, Type.BOOLEAN_TYPE.descriptor)
  mv.visitJumpInsn(Opcodes.IFNE, returnLabel)


  // start try
  val startTry = Label()
  val endTry = Label()
  val catchBlock = Label()
  val logResult = Label()
  mv.visitTryCatchBlock(startTry, endTry, catchBlock, "java/lang/Throwable")

  mv.visitLabel(startTry)
  callGenerator(mv)

  // DUP lets the null test consume a copy. A null result is popped and nothing is logged, while a
  // value such as "x" goes on to the output step.
  mv.visitInsn(Opcodes.DUP)
  mv.visitJumpInsn(Opcodes.IFNONNULL, logResult)
  mv.visitInsn(Opcodes.POP)
  mv.visitJumpInsn(Opcodes.GOTO, endTry)
  mv.visitLabel(logResult)

  generateLoggingOutput(instrumentationId, mv)

  // end try
  mv.visitLabel(endTry)
  mv.visitLabel(returnLabel)
  mv.visitInsn(Opcodes.RETURN)

  // start catch
  mv.visitLabel(catchBlock)
  mv.visitMethodInsn(Opcodes.INVOKESTATIC, className, breakpointHitMethodName, breakpointHitDescriptor, false)
  mv.visitInsn(Opcodes.RETURN)

  mv.visitMaxs(0, 0)
  mv.visitEnd();
}

/**
 * Byte and short use valueOf(int), since they sit on the stack as ints and String has no overloads
 * for them. Any other reference, including arrays, uses valueOf(Object).
 */
private fun generateStringValueOf(mv: MethodVisitor, returnType: String) {
  if (returnType == "V") {
    // A void call leaves no value, so a literal takes its place and the output step always finds a
    // String.
    mv.visitLdcInsn("void")
  }
  else {
    val valueOfDescriptor = when (returnType) {
      "B" -> Type.getMethodDescriptor(Type.getObjectType("java/lang/String"), Type.INT_TYPE)
      "C" -> Type.getMethodDescriptor(Type.getObjectType("java/lang/String"), Type.CHAR_TYPE)
      "D" -> Type.getMethodDescriptor(Type.getObjectType("java/lang/String"), Type.DOUBLE_TYPE)
      "F" -> Type.getMethodDescriptor(Type.getObjectType("java/lang/String"), Type.FLOAT_TYPE)
      "I" -> Type.getMethodDescriptor(Type.getObjectType("java/lang/String"), Type.INT_TYPE)
      "J" -> Type.getMethodDescriptor(Type.getObjectType("java/lang/String"), Type.LONG_TYPE)
      "S" -> Type.getMethodDescriptor(Type.getObjectType("java/lang/String"), Type.INT_TYPE)
      "Z" -> Type.getMethodDescriptor(Type.getObjectType("java/lang/String"), Type.BOOLEAN_TYPE)
      else -> Type.getMethodDescriptor(Type.getObjectType("java/lang/String"), objectType)
    }

    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/String", "valueOf", valueOfDescriptor, false)
  }
}

private fun generateLoggingOutput(instrumentationId: Int, mv: MethodVisitor) {
  // The registry flag is read when the code is generated, so the choice is fixed into the
  // bytecode.
  if (Registry.`is`("debugger.logging.breakpoint.write.to.stdout")) {
    mv.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;")
    // SWAP puts the PrintStream below the String, matching println's receiver-then-argument order.
    mv.visitInsn(Opcodes.SWAP)
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/io/PrintStream", "println",
                       Type.getMethodDescriptor(Type.VOID_TYPE, Type.getObjectType("java/lang/String")), false)
  }
  else {
    mv.visitLdcInsn(instrumentationId)
    // After SWAP the stack is id then text, for example 7 then "x", which is what
    // loggingBreakpointHit(int, String) expects.
    mv.visitInsn(Opcodes.SWAP)
    mv.visitMethodInsn(
      Opcodes.INVOKESTATIC,
      "com/intellij/rt/debugger/agent/LogCaptureStorage",
      "loggingBreakpointHit",
      Type.getMethodDescriptor(Type.VOID_TYPE, Type.INT_TYPE, Type.getObjectType("java/lang/String")),
      false
    )
  }
}

/**
 * After an instrumented hit, places a breakpoint request, filtered to the hit thread, at the next
 * location of the nearest frame outside generatedType. Returns false, after reporting, when no
 * such frame or location exists.
 */
fun installUserCodeHitBreakpointRequest(
  debugProcess: DebugProcessImpl,
  originalBreakpoint: LineBreakpoint<*>,
  instrumentationBreakpointState: InstrumentationBreakpointStateImpl,
  event: LocatableEvent,
  generatedType: ReferenceType,
): Boolean {
  val eventThread = event.thread()
  // frames() lists frames innermost first, so the first frame not declared in generatedType is the
  // user code that called into the generated class.
  val userLocation = eventThread.frames().asSequence()
    .map { it.location() }
    .firstOrNull { it.method().declaringType() != generatedType }
    ?.let { nextReachableLocation(it) }

  if (userLocation == null) {
    reportInstrumentationProblem(
      Logger.getInstance(InstrumentationBpFakePositionManagerFactory::class.java),
      "Cannot find a user-code frame for instrumented breakpoint hit at ${event.location()}",
      null,
      listOfNotNull(instrumentationBreakpointState.diagnostic),
      BreakpointInstrumentationFailDetails.CANNOT_INSTALL_USER_CODE_HIT_BREAKPOINT
    )
    return false
  }

  // The requestor inherits the original breakpoint's suspend policy.
  val requestor = object : FilteredRequestor, InstrumentedTechnicalBreakpointHit {
    override val originalRequestor: Requestor = originalBreakpoint

    override fun getSuspendPolicy(): String = originalBreakpoint.suspendPolicy

    override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
      // The request is deleted before anything else, so it fires at most once even when the event
      // is ignored.
      debugProcess.requestsManager.deleteRequest(this)
      if (event == null || !originalBreakpoint.isEnabled || debugProcess.areBreakpointsMuted()) {
        return false
      }

      // In backup mode the original breakpoint's own processing decides the outcome; otherwise the
      // hit is accepted as is.
      return if (instrumentationBreakpointState.isInBackupMode) {
        originalBreakpoint.processLocatableEvent(action, event)
      }
      else {
        true
      }
    }
  }

  val request = debugProcess.requestsManager.createBreakpointRequest(requestor, userLocation)
  // The thread filter keeps other threads that pass the same location from triggering it.
  request.addThreadFilter(eventThread)
  debugProcess.requestsManager.enableRequest(request)
  return true
}

/**
 * An INVOKESTATIC instruction is one opcode byte plus a two-byte constant pool index.
 */
private const val INVOKESTATIC_INSTRUCTION_LENGTH = 3L

private fun nextReachableLocation(location: Location): Location? {
  val currentCodeIndex = location.codeIndex()
  val method = location.method()
  val currentLine = location.lineNumber()
  val locationAfterInstrumentationCall = method.locationOfCodeIndex(currentCodeIndex + INVOKESTATIC_INSTRUCTION_LENGTH)
  // A negative line number means line information is missing, so the location after the call is
  // taken without a line check.
  if (locationAfterInstrumentationCall != null && (currentLine < 0 || locationAfterInstrumentationCall.lineNumber() == currentLine)) {
    return locationAfterInstrumentationCall
  }

  return safeLocationsOfLine(method, location.lineNumber())
    .filter { it.codeIndex() > currentCodeIndex }
    .minByOrNull { it.codeIndex() }
}

/**
 * Returns an empty list instead of failing when the line number is negative or the class has no
 * line information.
 */
private fun safeLocationsOfLine(method: Method, lineNumber: Int): List<Location> {
  if (lineNumber < 0) return emptyList()
  return try {
    method.locationsOfLine(lineNumber)
  }
  catch (e: AbsentInformationException) {
    emptyList()
  }
}
