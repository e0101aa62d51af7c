/*
 * Passes a class through to the writer unchanged, recording into Ref holders owned by the caller
 * the class name and the descriptors of its constructor, of the method named conditionMethodName
 * and of an optional result getter. Once ASM has visited every method, visitEnd builds a wrapper
 * descriptor from the constructor's arguments followed by the method's and publishes it through
 * generatedDescriptor. It then has wrapperEntryGenerator emit a wrapper that creates a new
 * instance and calls the method on it. The visit, visitMethod, visitEnd order is required, since
 * visitEnd throws if the constructor or method was never seen.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import kotlin.jvm.internal.Ref
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

internal class InstrumentationConstructorAndCallClassVisitor(
    classWriter: ClassWriter,
    private val className: Ref.ObjectRef<String>,
    private val classConstructorDescriptor: Ref.ObjectRef<String?>,
    private val conditionMethodName: String,
    private val methodDescriptor: Ref.ObjectRef<String?>,
    private val resultGetterName: String?,
    private val resultGetterDescriptor: Ref.ObjectRef<String?>,
    private val generatedDescriptor: Ref.ObjectRef<String?>,
    private val wrapperEntryGenerator: (cv: ClassVisitor, descriptor: String, className: String, returnType: String, generateMethodCall: (MethodVisitor) -> Unit) -> Unit,
    private val shouldUnboxBooleanResult: Boolean,
) : ClassVisitor(Opcodes.ASM9, classWriter) {
    // The class name is only known once visit() has run
    private fun requireClassName(): String =
        className.element ?: throw UninitializedPropertyAccessException("lateinit property className has not been initialized")

    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<out String?>?,
    ) {
        super.visit(version, access, name, signature, superName, interfaces)

        checkNotNull(name) { "Class name is not found" }
        className.element = name
    }

    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String,
        signature: String?,
        exceptions: Array<out String?>?,
    ): MethodVisitor? {
        // Every constructor overwrites this, so if the class declares several, the last one
        // visited is the one the wrapper calls.
        if (name == "<init>") {
            classConstructorDescriptor.element = descriptor
        }

        if (name == conditionMethodName) {
            methodDescriptor.element = descriptor
        }

        if (name == resultGetterName) {
            resultGetterDescriptor.element = descriptor
        }

        return super.visitMethod(access, name, descriptor, signature, exceptions)
    }

    override fun visitEnd() {
        val constructorDescriptor = checkNotNull(classConstructorDescriptor.element) { "Constructor is not found" }
        val targetMethodDescriptor = checkNotNull(methodDescriptor.element) { "Method $conditionMethodName is not found" }

        val constructorType = Type.getMethodType(constructorDescriptor)
        val methodType = Type.getMethodType(targetMethodDescriptor)

        val resultGetterMethodDescriptor = resultGetterName?.let {
            checkNotNull(resultGetterDescriptor.element) { "Method $it is not found" }
        }
        // The wrapper's return type is the getter's return type when a getter is named, otherwise
        // the condition method's.
        val returnType = if (resultGetterMethodDescriptor != null) {
            Type.getMethodType(resultGetterMethodDescriptor).returnType.descriptor ?: methodType.returnType.descriptor
        } else {
            methodType.returnType.descriptor
        }
        // Constructor arguments come first so the order matches the wrapper body, which reads
        // constructor arguments from slot 0 and method arguments after them.
        val sourceArgumentTypes = (constructorType.argumentTypes + methodType.argumentTypes).asList()
        generatedDescriptor.element = createInstrumentationMethodDescriptor(sourceArgumentTypes)

        // Local slots after the adjusted constructor and method arguments are free for temporaries
        var temporaryVarIndex = 0
        // Sizes are taken after adjustment, since the wrapper's locals hold adjusted types; for
        // instance, adjusted sizes 1 and 2 put temporaries at slot 3.
        sourceArgumentTypes.forEach { temporaryVarIndex += adjustedArgumentType(it).size }

        val wrapperDescriptor = generatedDescriptor.element
            ?: throw UninitializedPropertyAccessException("lateinit property generatedDescriptor has not been initialized")
        wrapperEntryGenerator(cv, wrapperDescriptor, requireClassName(), returnType!!) {
            // NEW then DUP leaves two references: INVOKESPECIAL <init> consumes one, and the other
            // remains as the receiver for the virtual method call.
            it.visitTypeInsn(Opcodes.NEW, requireClassName())
            it.visitInsn(Opcodes.DUP)

            // The returned count is used as the method call's initialVarIndex, so the method's
            // arguments are loaded from the locals after the constructor's.
            val usedVars = it.generateCallWithAdjustedArguments(
                owner = requireClassName(),
                name = "<init>",
                descriptor = constructorDescriptor,
                methodCallOpcode = Opcodes.INVOKESPECIAL,
                initialVarIndex = 0,
                temporaryLocalVarsStart = temporaryVarIndex
            )
            it.generateCallWithAdjustedArguments(
                owner = requireClassName(),
                name = conditionMethodName,
                descriptor = targetMethodDescriptor,
                methodCallOpcode = Opcodes.INVOKEVIRTUAL,
                initialVarIndex = usedVars,
                temporaryLocalVarsStart = temporaryVarIndex
            )
            if (resultGetterMethodDescriptor != null) {
                it.visitMethodInsn(Opcodes.INVOKEVIRTUAL, requireClassName(), resultGetterName, resultGetterMethodDescriptor, false)
            }
            // Unboxing applies only when requested and the wrapper's return type is exactly
            // java.lang.Boolean, leaving a primitive boolean on the stack.
            if (shouldUnboxBooleanResult && returnType == "Ljava/lang/Boolean;") {
                it.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Boolean", "booleanValue", "()Z", false)
            }
        }

        // Appended after the wrapper and before super.visitEnd, because no members can be added
        // once the class is closed.
        generateBreakpointHitMethod(cv)

        super.visitEnd()
    }
}
