// Stand-in for the host IDE's compiling evaluator; holds only what this project calls.
package com.intellij.debugger.ui.impl.watch;

import com.intellij.debugger.engine.evaluation.TextWithImports;
import com.intellij.openapi.compiler.ClassObject;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.JavaSdkVersion;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;
import kotlin.jvm.functions.Function0;

import java.util.Collection;

public abstract class CompilingEvaluatorImpl extends CompilingEvaluator {
  private static Factory ourFactory;

  /** Null when no compiler for the fragment is available. */
  public static CompilingEvaluatorImpl create(Project project, PsiElement context, String generatedClassName, Function0<PsiCodeFragment> fragmentFactory) {
    return ourFactory == null ? null : ourFactory.create(project, context, generatedClassName, fragmentFactory);
  }

  /** Installs the compiler that a test or example supplies. */
  public static void setFactory(Factory factory) {
    ourFactory = factory;
  }

  public abstract ExtractedData getLightMethodObjectExtractedData();

  public abstract TextWithImports getCallCode();

  public abstract Collection<ClassObject> compile(JavaSdkVersion debuggeeVersion) throws Exception;

  public interface ExtractedData {
    boolean hasOutputVariables();

    PsiElement getAnchor();
  }

  public interface Factory {
    CompilingEvaluatorImpl create(Project project, PsiElement context, String generatedClassName, Function0<PsiCodeFragment> fragmentFactory);
  }
}
