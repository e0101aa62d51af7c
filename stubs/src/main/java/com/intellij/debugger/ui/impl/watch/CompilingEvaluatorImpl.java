// Stand-in for the host IDE's compiling evaluator; holds only what this project calls.
package com.intellij.debugger.ui.impl.watch;

import com.intellij.compiler.CompilerManagerImpl;
import com.intellij.debugger.engine.evaluation.CodeFragmentKind;
import com.intellij.debugger.engine.evaluation.IncorrectCodeFragmentException;
import com.intellij.debugger.engine.evaluation.TextWithImports;
import com.intellij.debugger.engine.evaluation.TextWithImportsImpl;
import com.intellij.openapi.compiler.ClassObject;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.JavaSdkVersion;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.JavaCodeFragmentImpl;
import com.sun.source.tree.*;
import com.sun.source.util.*;
import kotlin.jvm.functions.Function0;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.*;
import javax.tools.*;

/**
 * Compiles a code block into a class with one static method {@code invoke}, whose parameters are the locals of the
 * context method that the block reads; the call code declares {@code result} as the call of {@code invoke} with
 * those locals. The block compiles against the project's sources; its last expression is the result: boolean when it
 * compiles so, else a String, else an Object, else none.
 */
public class CompilingEvaluatorImpl extends CompilingEvaluator {
  private final PsiElement myContext;
  private final String myClassName;
  private final String myText;
  private final String myImports;
  private final Map<String, String> myParameters = new LinkedHashMap<>();
  private final boolean myAssignsLocals;
  private String myResultType;

  private CompilingEvaluatorImpl(PsiElement context, String className, PsiCodeFragment fragment) {
    myContext = context;
    myClassName = className;
    String text = fragment.getText().trim();
    myText = text.endsWith(";") ? text.substring(0, text.length() - 1) : text;
    myImports = fragment instanceof JavaCodeFragmentImpl ? ((JavaCodeFragmentImpl)fragment).getImports() : "";
    // Locals are matched by name in a javac parse of the block and the file, not resolved as
    // IntelliJ's evaluator does when it extracts the block as a method object; the project passed
    // to create is never read.
    Set<String> used = new HashSet<>();
    Set<String> assigned = new HashSet<>();
    new TreeScanner<Void, Void>() {
      @Override
      public Void visitIdentifier(IdentifierTree node, Void unused) {
        used.add(node.getName().toString());
        return null;
      }

      @Override
      public Void visitAssignment(AssignmentTree node, Void unused) {
        if (node.getVariable() instanceof IdentifierTree) assigned.add(((IdentifierTree)node.getVariable()).getName().toString());
        return super.visitAssignment(node, unused);
      }

      @Override
      public Void visitCompoundAssignment(CompoundAssignmentTree node, Void unused) {
        if (node.getVariable() instanceof IdentifierTree) assigned.add(((IdentifierTree)node.getVariable()).getName().toString());
        return super.visitCompoundAssignment(node, unused);
      }
    }.scan(parse("class Fragment { void fragment() {\n" + body("Object result =") + "\n} }"), null);
    String file = context.getContainingFile().getText();
    CompilationUnitTree unit = parse(file);
    SourcePositions positions = Trees.instance(myTask).getSourcePositions();
    int offset = context.getTextOffset();
    new TreeScanner<Void, Void>() {
      @Override
      public Void visitMethod(MethodTree node, Void unused) {
        if (positions.getStartPosition(unit, node) <= offset && offset < positions.getEndPosition(unit, node)) {
          super.visitMethod(node, unused);
        }
        return null;
      }

      @Override
      public Void visitVariable(VariableTree node, Void unused) {
        String name = node.getName().toString();
        if (positions.getEndPosition(unit, node) < offset && used.contains(name)) myParameters.put(name, node.getType().toString());
        return super.visitVariable(node, unused);
      }
    }.scan(unit, null);
    myAssignsLocals = !Collections.disjoint(assigned, myParameters.keySet());
    myPackage = unit.getPackageName() == null ? null : unit.getPackageName().toString();
    myFileImports = new ArrayList<>();
    for (ImportTree importTree : unit.getImports()) myFileImports.add(importTree.toString().trim());
  }

  private JavacTask myTask;
  private final String myPackage;
  private final List<String> myFileImports;

  private CompilationUnitTree parse(String source) {
    myTask = (JavacTask)ToolProvider.getSystemJavaCompiler().getTask(null, null, diagnostic -> { }, null, null, List.of(sourceFile("Parsed", source)));
    try {
      return myTask.parse().iterator().next();
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static JavaFileObject sourceFile(String name, String source) {
    return new SimpleJavaFileObject(URI.create("string:///" + name + ".java"), JavaFileObject.Kind.SOURCE) {
      @Override
      public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        return source;
      }
    };
  }

  public static CompilingEvaluatorImpl create(Project project, PsiElement context, String generatedClassName, Function0<PsiCodeFragment> fragmentFactory) {
    return new CompilingEvaluatorImpl(context, generatedClassName, fragmentFactory.invoke());
  }

  public ExtractedData getLightMethodObjectExtractedData() {
    return new ExtractedData() {
      @Override
      public boolean hasOutputVariables() {
        return myAssignsLocals;
      }

      @Override
      public PsiElement getAnchor() {
        return myContext;
      }
    };
  }

  /** Valid once compiled. */
  public TextWithImports getCallCode() {
    String declared = myResultType.equals("void") ? "java.lang.Object" : myResultType;
    return new TextWithImportsImpl(CodeFragmentKind.CODE_BLOCK, declared + " result = " + myClassName + ".invoke(" +
                                                                String.join(", ", myParameters.keySet()) + ");", "", null);
  }

  public Collection<ClassObject> compile(JavaSdkVersion debuggeeVersion) throws Exception {
    StringWriter errors = new StringWriter();
    // The result type is found by trial, compiling as boolean, then String, Object and void until
    // one succeeds, whereas IntelliJ's evaluator takes it from the extracted method.
    for (String type : List.of("boolean", "java.lang.String", "java.lang.Object", "void")) {
      Map<String, byte[]> classes = compile(source(type, body(type.equals("void") ? "" : "return")), debuggeeVersion, errors);
      if (classes != null) {
        myResultType = type;
        List<ClassObject> result = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : classes.entrySet()) {
          result.add(new CompilerManagerImpl.CompiledClass(entry.getKey().replace('.', '/') + ".class", entry.getKey(), entry.getValue()));
        }
        return result;
      }
    }
    throw new IncorrectCodeFragmentException(errors.toString());
  }

  /** The block with its last expression after {@code lead}; the parser finds where that expression starts. */
  private String body(String lead) {
    String prefix = "class Fragment { void fragment() {\n";
    CompilationUnitTree unit = parse(prefix + myText + ";\n} }");
    List<? extends StatementTree> statements = ((MethodTree)((ClassTree)unit.getTypeDecls().get(0)).getMembers().get(0)).getBody().getStatements();
    int split = (int)Trees.instance(myTask).getSourcePositions().getStartPosition(unit, statements.get(statements.size() - 1)) - prefix.length();
    return myText.substring(0, split) + " " + lead + " " + myText.substring(split).trim() + ";";
  }

  private String source(String resultType, String body) {
    StringBuilder source = new StringBuilder();
    for (String fileImport : myFileImports) source.append(fileImport).append('\n');
    if (myPackage != null) source.append("import ").append(myPackage).append(".*;\n");
    for (String fragmentImport : myImports.split(",")) {
      if (!fragmentImport.isBlank()) source.append("import ").append(fragmentImport.trim()).append(";\n");
    }
    List<String> parameters = new ArrayList<>();
    myParameters.forEach((name, type) -> parameters.add(type + " " + name));
    return source.append("public class ").append(myClassName).append(" {\n  public static ").append(resultType).append(" invoke(")
      .append(String.join(", ", parameters)).append(") {\n    ").append(body).append("\n  }\n}\n").toString();
  }

  private Map<String, byte[]> compile(String source, JavaSdkVersion version, StringWriter errors) {
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    Map<String, ByteArrayOutputStream> outputs = new LinkedHashMap<>();
    JavaFileManager fileManager = new ForwardingJavaFileManager<>(compiler.getStandardFileManager(null, null, null)) {
      @Override
      public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
        return new SimpleJavaFileObject(URI.create("mem:///" + className + ".class"), kind) {
          @Override
          public OutputStream openOutputStream() {
            return outputs.computeIfAbsent(className, k -> new ByteArrayOutputStream());
          }
        };
      }
    };
    List<String> options = new ArrayList<>(List.of("-g", "-proc:none", "-implicit:none"));
    // the project's sources stand in for its compiled classes
    String basePath = myContext.getProject().getBasePath();
    if (basePath != null) options.addAll(List.of("-sourcepath", basePath));
    if (version != null) options.addAll(List.of("--release", version.name().substring(4).replace("1_", "")));
    if (!compiler.getTask(errors, fileManager, null, options, null, List.of(sourceFile(myClassName, source))).call()) return null;
    Map<String, byte[]> classes = new LinkedHashMap<>();
    outputs.forEach((name, bytes) -> classes.put(name, bytes.toByteArray()));
    return classes;
  }

  public interface ExtractedData {
    boolean hasOutputVariables();

    PsiElement getAnchor();
  }
}
