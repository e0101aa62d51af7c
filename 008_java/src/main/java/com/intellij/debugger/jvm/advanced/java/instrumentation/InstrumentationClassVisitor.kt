/*
 * Copies a class through to the writer unchanged, recording several values into Ref holders owned
 * by the caller: the class name, the descriptor and return type of the method named
 * conditionMethodName, a descriptor generated from that method's argument types, and the optional
 * result getter's descriptor. ASM calls visit, then visitMethod for each method, then visitEnd.
 * visitEnd depends on what the earlier callbacks recorded and throws if the condition method or a
 * named getter never appeared. At the end it has wrapperEntryGenerator emit a wrapper that
 * statically calls the condition method, then appends the breakpoint-hit method.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import kotlin.jvm.internal.Ref
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

internal class InstrumentationClassVisitor(
    classWriter: ClassWriter,
    private val className: Ref.ObjectRef<String>,
    private val conditionMethodName: String,
    private val conditionMethodDescriptor: Ref.ObjectRef<String?>,
    private val returnType: Ref.ObjectRef<String?>,
    private val checkMethodDescriptor: Ref.ObjectRef<String?>,
    private val resultGetterName: String?,
    private val resultGetterDescriptor: Ref.ObjectRef<String?>,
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
        // Each method with this name overwrites the stored values, so with overloads the last one
        // visited decides the descriptor, return type and generated descriptor.
        if (name == conditionMethodName) {
            conditionMethodDescriptor.element = descriptor
            val methodType = Type.getMethodType(descriptor)
            returnType.element = methodType.returnType.descriptor
            checkMethodDescriptor.element = createInstrumentationMethodDescriptor(methodType.argumentTypes.asList())
        }

        if (name == resultGetterName) {
            resultGetterDescriptor.element = descriptor
        }


        // Delegating unchanged keeps every original method in the output class; new members are
        // added only in visitEnd.
        return super.visitMethod(access, name, descriptor, signature, exceptions)
    }

    override fun visitEnd() {
        val targetMethodDescriptor = checkNotNull(conditionMethodDescriptor.element) { "Method $conditionMethodName is not found" }
        val generatedDescriptor = checkNotNull(checkMethodDescriptor.element) { "Method $conditionMethodName is not found" }
        val resultGetterMethodDescriptor = resultGetterName?.let {
            checkNotNull(resultGetterDescriptor.element) { "Method $it is not found" }
        }
        // When a result getter is named, the wrapper returns whatever that getter returns rather
        // than the condition method's own return type.
        val wrapperReturnType = if (resultGetterMethodDescriptor != null) {
            Type.getMethodType(resultGetterMethodDescriptor).returnType.descriptor ?: returnType.element!!
        } else {
            returnType.element!!
        }

        // Local slots after the generated method's arguments are free for temporaries
        var temporaryVarIndex = 0
        // Long and double arguments take two slots, so for a generated descriptor (IJ)Z the count
        // is 1 + 2 = 3 and temporaries start at slot 3.
        Type.getMethodType(generatedDescriptor).argumentTypes.forEach { temporaryVarIndex += it.size }

        wrapperEntryGenerator(cv, generatedDescriptor, requireClassName(), wrapperReturnType) {
            it.generateCallWithAdjustedArguments(
                owner = requireClassName(),
                name = conditionMethodName,
                descriptor = targetMethodDescriptor,
                methodCallOpcode = Opcodes.INVOKESTATIC,
                initialVarIndex = 0,
                temporaryLocalVarsStart = temporaryVarIndex
            )
            // The getter is called virtually on the value the static call left on the stack,
            // replacing it with the getter's result.
            if (resultGetterMethodDescriptor != null) {
                it.visitMethodInsn(Opcodes.INVOKEVIRTUAL, requireClassName(), resultGetterName, resultGetterMethodDescriptor, false)
            }
            if (shouldUnboxBooleanResult && wrapperReturnType == "Ljava/lang/Boolean;") {
                it.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Boolean", "booleanValue", "()Z", false)
            }
        }

        generateBreakpointHitMethod(cv)

        // Called last because the wrapper and the breakpoint-hit method must be written before the
        // class is closed.
        super.visitEnd()
    }
}
