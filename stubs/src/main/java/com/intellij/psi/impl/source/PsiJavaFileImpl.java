// Stand-in for the host IDE's Java file PSI; holds only what this project calls.
package com.intellij.psi.impl.source;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.*;
import com.sun.source.tree.*;
import com.sun.source.util.*;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import javax.lang.model.element.Modifier;
import javax.tools.*;

/** A Java file over a document, parsed by the JDK's compiler into elements that know their text ranges. */
public class PsiJavaFileImpl extends CompositePsiElement implements PsiFile {
  private final Project project;
  private final VirtualFile virtualFile;
  private final Document document;
  private String packageName = "";

  public PsiJavaFileImpl(Project project, VirtualFile virtualFile, Document document) {
    this.file = this;
    this.project = project;
    this.virtualFile = virtualFile;
    this.document = document;
    reparse();
  }

  @Override
  public Project getProject() {
    return project;
  }

  @Override
  public String getName() {
    return virtualFile.getName();
  }

  @Override
  public PsiFile getOriginalFile() {
    return this;
  }

  @Override
  public Document getFileDocument() {
    return document;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return virtualFile;
  }

  /** Kept in step with its document by its edits. */
  @Override
  public boolean isValid() {
    return true;
  }

  public Document getDocument() {
    return document;
  }

  @Override
  public String getText() {
    return document.getText();
  }

  @Override
  public PsiElement findElementAt(int offset) {
    if (offset < 0 || offset >= length) return null;
    for (CompositePsiElement e = this; ; ) {
      // The text between child nodes comes back as a new element made on each call, not as the
      // keyword, name or brace token that IntelliJ returns.
      final CompositePsiElement gap = new CompositePsiElement();
      gap.file = this;
      gap.parent = e;
      gap.start = e.start;
      int gapEnd = e.start + e.length;
      CompositePsiElement inner = null;
      for (CompositePsiElement child : e.children) {
        if (child.start + child.length <= offset) gap.start = child.start + child.length;
        else if (child.start > offset) gapEnd = Math.min(gapEnd, child.start);
        else inner = child;
      }
      gap.length = gapEnd - gap.start;
      // text between children (names, keywords, braces) stands as a leaf of its own
      if (inner == null) return e.children.isEmpty() ? e : gap;
      e = inner;
    }
  }

  void replace(int a, int b, String text) {
    document.replaceString(a, b, text);
    shift(a, b, text.length() - (b - a));
  }

  /** Builds the tree anew from the document's text. */
  public void reparse() {
    final String text = getText();
    children.clear();
    length = text.length();
    final JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///File.java"), JavaFileObject.Kind.SOURCE) {
      @Override
      public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        return text;
      }
    };
    final JavacTask task = (JavacTask) ToolProvider.getSystemJavaCompiler()
        .getTask(null, null, diagnostic -> { }, null, null, List.of(source));
    final CompilationUnitTree unit;
    try {
      unit = task.parse().iterator().next();
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
    packageName = unit.getPackageName() == null ? "" : unit.getPackageName().toString();
    final SourcePositions positions = Trees.instance(task).getSourcePositions();
    unit.accept(new TreeScanner<Void, CompositePsiElement>() {
      @Override
      public Void scan(Tree tree, CompositePsiElement parent) {
        if (tree == null) return null;
        final long start = positions.getStartPosition(unit, tree);
        final long end = positions.getEndPosition(unit, tree);
        if (start < 0 || end < start) return super.scan(tree, parent);
        final CompositePsiElement element = create(tree, parent);
        element.file = PsiJavaFileImpl.this;
        element.parent = parent;
        element.start = (int) start;
        element.length = (int) (end - start);
        parent.children.add(element);
        super.scan(tree, element);
        element.children.sort(Comparator.comparingInt(child -> child.start));
        return null;
      }
    }, this);
  }

  private static CompositePsiElement create(Tree tree, CompositePsiElement parent) {
    if (tree instanceof ClassTree) {
      return member(new ClassImpl(), ((ClassTree) tree).getSimpleName(), ((ClassTree) tree).getModifiers(), null);
    }
    if (tree instanceof MethodTree) {
      return member(new MethodImpl(), ((MethodTree) tree).getName(), ((MethodTree) tree).getModifiers(), null);
    }
    if (tree instanceof VariableTree && parent instanceof PsiClass) {
      final VariableTree field = (VariableTree) tree;
      return member(new FieldImpl(), field.getName(), field.getModifiers(), type(field.getType()));
    }
    return tree instanceof LiteralTree ? new LiteralImpl()
        : tree instanceof ExpressionTree ? new ExpressionImpl() : new CompositePsiElement();
  }

  private static MemberImpl member(MemberImpl member, CharSequence name, ModifiersTree modifiers, PsiType type) {
    member.name = name.toString();
    member.modifiers = modifiers;
    member.type = type;
    return member;
  }

  private static PsiType type(Tree tree) {
    if (tree instanceof ArrayTypeTree) return new PsiArrayType(type(((ArrayTypeTree) tree).getType()));
    return new PsiType(tree.toString());
  }

  static class ExpressionImpl extends CompositePsiElement implements PsiExpression {
    /** Expressions are parsed only, not attributed, so their type is unknown. */
    @Override
    public PsiType getType() {
      return null;
    }
  }

  static class LiteralImpl extends ExpressionImpl implements PsiLiteralExpression {
  }

  static class MemberImpl extends CompositePsiElement implements PsiMember {
    String name;
    ModifiersTree modifiers;
    PsiType type;

    public String getName() {
      return name;
    }

    public PsiType getType() {
      return type;
    }

    @Override
    public PsiClass getContainingClass() {
      return parent instanceof PsiClass ? (PsiClass) parent : null;
    }

    @Override
    public boolean hasModifierProperty(String name) {
      // Looks up the Java modifier with the upper-cased name, so PsiModifier.PACKAGE_LOCAL throws
      // IllegalArgumentException here, while IntelliJ answers it for members with no access
      // modifier.
      return modifiers.getFlags().contains(Modifier.valueOf(name.toUpperCase()));
    }
  }

  static class ClassImpl extends MemberImpl implements PsiClass {
    @Override
    public String getQualifiedName() {
      // Local and anonymous classes get a dotted name here too, while IntelliJ gives null for
      // them.
      if (parent instanceof ClassImpl) return ((ClassImpl) parent).getQualifiedName() + "." + name;
      return file.packageName.isEmpty() ? name : file.packageName + "." + name;
    }

    @Override
    public PsiField[] getFields() {
      final List<PsiField> fields = new ArrayList<>();
      for (CompositePsiElement child : children) {
        if (child instanceof PsiField) fields.add((PsiField) child);
      }
      return fields.toArray(new PsiField[0]);
    }

    @Override
    public PsiMethod[] findMethodsByName(String name, boolean checkBases) {
      final List<PsiMethod> methods = new ArrayList<>();
      for (CompositePsiElement child : children) {
        if (child instanceof PsiMethod && ((PsiMethod) child).getName().equals(name)) methods.add((PsiMethod) child);
      }
      return methods.toArray(new PsiMethod[0]);
    }
  }

  static class FieldImpl extends MemberImpl implements PsiField {
  }

  static class MethodImpl extends MemberImpl implements PsiMethod {
  }
}
