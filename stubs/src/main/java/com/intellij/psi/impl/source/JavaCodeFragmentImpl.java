// Stand-in for the host IDE's Java code fragment; holds only what this project calls.
package com.intellij.psi.impl.source;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.*;
import com.intellij.psi.impl.source.tree.java.PsiIdentifierImpl;
import com.intellij.psi.impl.source.tree.java.PsiReferenceExpressionImpl;
import com.sun.source.tree.*;
import com.sun.source.util.*;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.tools.*;

/**
 * A code block parsed by the JDK's compiler: statements, local variables, method calls, new expressions and references,
 * each knowing its text; the fragment is read only.
 */
public class JavaCodeFragmentImpl implements JavaCodeFragment, FragmentNode {
  private static final String PREFIX = "class Fragment { void fragment() {\n";

  private final String text;
  private final PsiElement context;
  private final FragmentData data;
  private final Map<Tree, FragmentNode> elements = new HashMap<>();
  private String imports = "";

  public JavaCodeFragmentImpl(String text, PsiElement context) {
    this.text = text;
    this.context = context;
    data = new FragmentData(this, null, 0, text.length());
    String source = PREFIX + text + "\n} }";
    JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///Fragment.java"), JavaFileObject.Kind.SOURCE) {
      @Override
      public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        return source;
      }
    };
    JavacTask task = (JavacTask) ToolProvider.getSystemJavaCompiler().getTask(null, null, diagnostic -> { }, null, null, List.of(file));
    CompilationUnitTree unit;
    try {
      unit = task.parse().iterator().next();
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
    SourcePositions positions = Trees.instance(task).getSourcePositions();
    BlockTree body = ((MethodTree) ((ClassTree) unit.getTypeDecls().get(0)).getMembers().get(0)).getBody();
    for (StatementTree statement : body.getStatements()) {
      new TreeScanner<Void, FragmentNode>() {
        @Override
        public Void scan(Tree tree, FragmentNode parent) {
          if (tree == null) return null;
          int start = (int) positions.getStartPosition(unit, tree) - PREFIX.length();
          int end = (int) positions.getEndPosition(unit, tree) - PREFIX.length();
          if (start < 0 || end < start) return super.scan(tree, parent);
          FragmentNode element = create(tree, new FragmentData(JavaCodeFragmentImpl.this, parent, start, end));
          elements.put(tree, element);
          parent.data().children.add(element);
          return super.scan(tree, element);
        }
      }.scan(statement, this);
    }
  }

  private FragmentNode create(Tree tree, FragmentData data) {
    if (tree instanceof VariableTree) return new LocalVariable((VariableTree) tree, data);
    if (tree instanceof ExpressionStatementTree) return new ExpressionStatement((ExpressionStatementTree) tree, data);
    if (tree instanceof MethodInvocationTree) return new MethodCall((MethodInvocationTree) tree, data);
    if (tree instanceof NewClassTree) return new NewExpression((NewClassTree) tree, data);
    if (tree instanceof IdentifierTree) return new Reference(((IdentifierTree) tree).getName().toString(), null, data);
    if (tree instanceof MemberSelectTree) {
      return new Reference(((MemberSelectTree) tree).getIdentifier().toString(), ((MemberSelectTree) tree).getExpression(), data);
    }
    if (tree instanceof StatementTree) return new Statement(data);
    return tree instanceof ExpressionTree ? new Expression(data) : new Element(data);
  }

  private PsiExpression expression(Tree tree) {
    return tree == null ? null : (PsiExpression) elements.get(tree);
  }

  private PsiExpressionList arguments(List<? extends ExpressionTree> arguments, FragmentData owner) {
    List<FragmentNode> nodes = new ArrayList<>();
    for (ExpressionTree argument : arguments) nodes.add(elements.get(argument));
    // The list runs only from its first argument to its last, or is empty at the call's end when
    // there are none; in IntelliJ an argument list's text includes its parentheses.
    int start = nodes.isEmpty() ? owner.end : nodes.get(0).data().start;
    ExpressionList list = new ExpressionList(new FragmentData(this, owner.self, start, nodes.isEmpty() ? start : nodes.get(nodes.size() - 1).data().end));
    list.data.children.addAll(nodes);
    return list;
  }

  public PsiElement getContext() {
    return context;
  }

  public String getImports() {
    return imports;
  }

  @Override
  public void addImportsFromString(String imports) {
    this.imports = this.imports.isEmpty() ? imports : this.imports + "," + imports;
  }

  @Override
  public FragmentData data() {
    return data;
  }

  @Override
  public String getText() {
    return text;
  }

  @Override
  public String getName() {
    return "fragment.java";
  }

  @Override
  public VirtualFile getVirtualFile() {
    return null;
  }

  @Override
  public PsiFile getOriginalFile() {
    return this;
  }

  @Override
  public Document getFileDocument() {
    return null;
  }

  /** Read only, so never out of step with its text. */
  @Override
  public boolean isValid() {
    // Always true here, unlike IntelliJ, where an element stops being valid once it is removed or
    // its file is reparsed.
    return true;
  }

  @Override
  public PsiElement findElementAt(int offset) {
    // Gives the deepest statement, expression or other compiler-tree node that covers the offset,
    // or the fragment itself where no node does; IntelliJ gives the leaf token at the offset, such
    // as an identifier or a brace.
    FragmentNode found = null;
    for (FragmentNode e = this; e != null; ) {
      found = e;
      e = null;
      for (FragmentNode child : found.data().children) {
        if (child.data().start <= offset && offset < child.data().end) e = child;
      }
    }
    return offset < 0 || offset >= text.length() ? null : found;
  }

  @Override
  public Project getProject() {
    return context.getProject();
  }

  private static class Element implements FragmentNode {
    final FragmentData data;

    Element(FragmentData data) {
      this.data = data;
      data.self = this;
    }

    @Override
    public FragmentData data() {
      return data;
    }
  }

  private static final class Statement extends Element implements PsiStatement {
    Statement(FragmentData data) {
      super(data);
    }
  }

  private static class Expression extends Element implements PsiExpression {
    Expression(FragmentData data) {
      super(data);
    }

    /** Fragments are parsed only, not attributed, so the type is unknown. */
    @Override
    public PsiType getType() {
      return null;
    }
  }

  private static final class ExpressionList extends Element implements PsiExpressionList {
    ExpressionList(FragmentData data) {
      super(data);
    }

    @Override
    public PsiExpression[] getExpressions() {
      return data.children.toArray(new PsiExpression[0]);
    }
  }

  private static final class LocalVariable extends Element implements PsiLocalVariable, PsiStatement {
    private final VariableTree tree;

    LocalVariable(VariableTree tree, FragmentData data) {
      super(data);
      this.tree = tree;
    }

    @Override
    public String getName() {
      return tree.getName().toString();
    }

    @Override
    public PsiExpression getInitializer() {
      return data.fragment.expression(tree.getInitializer());
    }
  }

  private static final class ExpressionStatement extends Element implements PsiExpressionStatement {
    private final ExpressionStatementTree tree;

    ExpressionStatement(ExpressionStatementTree tree, FragmentData data) {
      super(data);
      this.tree = tree;
    }

    @Override
    public PsiExpression getExpression() {
      return data.fragment.expression(tree.getExpression());
    }
  }

  private static final class MethodCall extends Expression implements PsiMethodCallExpression {
    private final MethodInvocationTree tree;

    MethodCall(MethodInvocationTree tree, FragmentData data) {
      super(data);
      this.tree = tree;
    }

    @Override
    public PsiReferenceExpression getMethodExpression() {
      return (PsiReferenceExpression) data.fragment.expression(tree.getMethodSelect());
    }

    @Override
    public PsiExpressionList getArgumentList() {
      return data.fragment.arguments(tree.getArguments(), data);
    }
  }

  private static final class NewExpression extends Expression implements PsiNewExpression {
    private final NewClassTree tree;

    NewExpression(NewClassTree tree, FragmentData data) {
      super(data);
      this.tree = tree;
    }

    @Override
    public PsiExpressionList getArgumentList() {
      return data.fragment.arguments(tree.getArguments(), data);
    }
  }

  private static final class Reference extends PsiReferenceExpressionImpl implements FragmentNode {
    private final FragmentData data;
    private final String name;
    private final Tree qualifier;

    Reference(String name, Tree qualifier, FragmentData data) {
      this.data = data;
      this.name = name;
      this.qualifier = qualifier;
      data.self = this;
    }

    @Override
    public FragmentData data() {
      return data;
    }

    @Override
    public String getReferenceName() {
      return name;
    }

    @Override
    public PsiExpression getQualifierExpression() {
      return data.fragment.expression(qualifier);
    }

    @Override
    public PsiElement getReferenceNameElement() {
      // A new identifier is built on each call, so two calls give distinct elements, while
      // IntelliJ returns the reference's one identifier child.
      return new Identifier(new FragmentData(data.fragment, this, data.end - name.length(), data.end));
    }

    @Override
    public PsiType getType() {
      return null;
    }
  }

  private static final class Identifier extends PsiIdentifierImpl implements FragmentNode {
    private final FragmentData data;

    Identifier(FragmentData data) {
      this.data = data;
      data.self = this;
    }

    @Override
    public FragmentData data() {
      return data;
    }
  }
}

/** Where an element stands in its fragment. */
final class FragmentData {
  final JavaCodeFragmentImpl fragment;
  final FragmentNode parent;
  final List<FragmentNode> children = new ArrayList<>();
  final int start;
  final int end;
  FragmentNode self;

  FragmentData(JavaCodeFragmentImpl fragment, FragmentNode parent, int start, int end) {
    this.fragment = fragment;
    this.parent = parent;
    this.start = start;
    this.end = end;
  }
}

/** The element behaviour shared by the fragment's element classes, whatever class they extend. */
interface FragmentNode extends PsiElement {
  FragmentData data();

  @Override
  default Project getProject() {
    return data().fragment.getProject();
  }

  @Override
  default PsiManager getManager() {
    return PsiManager.getInstance(getProject());
  }

  @Override
  default PsiFile getContainingFile() {
    return data().fragment;
  }

  @Override
  default PsiElement getParent() {
    return data().parent;
  }

  @Override
  default PsiElement[] getChildren() {
    // Only nodes built from compiler trees count as children, while IntelliJ also lists tokens,
    // whitespace and comments.
    return data().children.toArray(new PsiElement[0]);
  }

  @Override
  default PsiElement getNextSibling() {
    // Siblings therefore skip tokens and whitespace, unlike IntelliJ.
    if (data().parent == null) return null;
    List<FragmentNode> siblings = data().parent.data().children;
    int index = siblings.indexOf(this);
    return index + 1 < siblings.size() ? siblings.get(index + 1) : null;
  }

  @Override
  default TextRange getTextRange() {
    return new TextRange(data().start, data().end);
  }

  @Override
  default int getTextOffset() {
    return data().start;
  }

  @Override
  default int getTextLength() {
    return data().end - data().start;
  }

  @Override
  default String getText() {
    return data().fragment.getText().substring(data().start, data().end);
  }

  @Override
  default PsiElement add(PsiElement element) {
    // Every edit throws in this stub, while IntelliJ lets a code fragment change inside a write
    // action.
    throw new UnsupportedOperationException("a code fragment is read only");
  }

  @Override
  default PsiElement addBefore(PsiElement element, PsiElement anchor) {
    throw new UnsupportedOperationException("a code fragment is read only");
  }

  @Override
  default PsiElement replace(PsiElement newElement) {
    throw new UnsupportedOperationException("a code fragment is read only");
  }
}
