/*
 * Generates, for chosen array fields, an indexed setter, an indexed getter and a getter that
 * returns a clone of the array. executeWriteAction finds the class around the caret and the member
 * that follows the caret's member, which becomes the insertion point, then collects candidate
 * fields from ArrayUtils and passes them to showMemberChooser. The chooser is shown later on the
 * Swing event queue, and on confirmation runAccessMethodsCommand wraps generateAccessMethods in
 * one undoable command and a write action. Each method is built as source text, skipped when the
 * class already has a method of that name, and inserted through PsiUtils.addMethodToClass; the
 * class is reformatted once at the end.
 */
package com.ixretro.rpp.generatearraymethods;

import com.intellij.codeInsight.generation.PsiFieldMember;
import com.intellij.ide.util.MemberChooser;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorWriteActionHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiType;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtil;
import com.intellij.refactoring.RefactorJBundle;
import com.ixretro.rpp.utils.ArrayUtils;
import com.ixretro.rpp.utils.PsiUtils;
import com.ixretro.rpp.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NonNls;

class GenerateArrayMethodsHandler extends EditorWriteActionHandler {

  @Override
  public void executeWriteAction(Editor editor, DataContext dataContext) {
    final int offset = editor.getCaretModel().getOffset();
    final PsiFile file = (PsiFile) dataContext.getData("psi.File");
    final Project project = (Project) dataContext.getData(DataConstants.PROJECT);
    // Without a file or an enclosing class there is nowhere to add the methods, so the handler
    // returns.
    if (file == null) {
      return;
    }
    final PsiElement element = file.findElementAt(offset);
    final PsiClass containingClass =
     (PsiClass) PsiTreeUtil.getParentOfType(element, PsiClass.class);
    if (containingClass == null) {
      return;
    }

    // Climbs from the caret token to the ancestor that is a direct child of the class; since
    // containingClass is an ancestor of element, the loop stops at the member or other child that
    // holds the caret.
    PsiElement sibling = element;
    while (sibling != null && !sibling.getParent().equals(containingClass)) {
      sibling = sibling.getParent();
    }
    // The next member after that child becomes the insertion target, placing new methods just
    // below the caret's member; it is null when no member follows.
    if (sibling != null) {
      sibling = PsiTreeUtil.getNextSiblingOfType(sibling, PsiMember.class);
    }

    final List<PsiField> fields =
     ArrayUtils.getUnimplementedArrayFields(containingClass);
    showMemberChooser(fields, project, sibling);
  }



    /**
     * Derives the names once per field: the field name for array access, the stripped name for the
     * clone getter and its singular form for the indexed methods. getDeepComponentType gives the
     * innermost element type, so for an int[][] field the element type is int and the indexed
     * methods take two indices. The set-at, get-at and clone methods are added in that order
     * against the same insertion target.
     */
    private static void addAccessMethodsForField(
      PsiField field, PsiElement insertionTarget) {
        final PsiClass containingClass = field.getContainingClass();
        final String fieldName = field.getName();
        final String strippedFieldName =
         PsiUtils.stripFieldName(field);
        final String singularFieldName =
         StringUtils.createSingularFromName(strippedFieldName);
        final PsiArrayType type = (PsiArrayType) field.getType();
        final PsiType elementType = type.getDeepComponentType();
        final String typeText = type.getPresentableText();
        addSetAtMethod(containingClass, field, fieldName,
                singularFieldName, elementType, type,
                insertionTarget);
        addGetAtMethod(containingClass, field, fieldName,
                singularFieldName, elementType, type,
                insertionTarget);
        addCloneGetter(containingClass, field, fieldName,
                strippedFieldName, typeText,
                insertionTarget);
    }

    /**
     * Builds a method that stores a value into one element, with the value parameter first and one
     * int index per dimension. Example: a non-static int[][] field grid with singular name cell
     * and no parameter prefix, suffix or final setting gives public void setCellAt(int cell, int
     * i, int j){grid[i][j]=cell;}.
     */
    private static void addSetAtMethod(PsiClass containingClass,
                                       PsiField field,
                                       String fieldName,
                                       String singularFieldName,
                                       PsiType elementType,
                                       PsiArrayType type,
                                       PsiElement insertionTarget) {
        final CodeStyleSettings codeStyleSettings =
         CodeStyleSettingsManager.getInstance(
          containingClass.getManager().getProject()).getCurrentSettings();
        final String setMethodName = "set" +
                StringUtil.capitalize(singularFieldName) +
                "At";
        // PsiUtils.classHasMethod receives only the name, so an existing method of that name with
        // any parameter list prevents generation and leaves the class unchanged.
        if (PsiUtils.classHasMethod(containingClass,
                setMethodName)) {
            return;
        }
        final StringBuilder setMethod = new StringBuilder(128);
        final String modifiers;
        // The generated method is static exactly when the field is static.
        if (field.hasModifierProperty(PsiModifier.STATIC)) {
            modifiers = "static ";
        } else {
            modifiers = "";
        }
        setMethod.append("public " + modifiers + "void ");
        setMethod.append(setMethodName);
        setMethod.append("(");
        setMethod.append(codeStyleSettings.GENERATE_FINAL_PARAMETERS ? "final " : "");
        setMethod.append(elementType.getPresentableText());
        setMethod.append(' ');
        // Parameter names get the code style prefix and suffix, and the body repeats the same
        // decorated names so the declarations and their uses match.
        setMethod.append(codeStyleSettings.PARAMETER_NAME_PREFIX);
        setMethod.append(singularFieldName);
        setMethod.append(codeStyleSettings.PARAMETER_NAME_SUFFIX);
        final int arrayDimensions = type.getArrayDimensions();
        for (int i = 0; i < arrayDimensions; i++) {
            setMethod.append(",");
            setMethod.append(codeStyleSettings.GENERATE_FINAL_PARAMETERS ? "final " : "");
            setMethod.append(" int ");
            setMethod.append(codeStyleSettings.PARAMETER_NAME_PREFIX);
            setMethod.append(indexParameterName(i));
            setMethod.append(codeStyleSettings.PARAMETER_NAME_SUFFIX);
        }
        setMethod.append("){");
        setMethod.append(fieldName);
        for (int i = 0; i < arrayDimensions; i++) {
            setMethod.append('[');
            setMethod.append(codeStyleSettings.PARAMETER_NAME_PREFIX);
            setMethod.append(indexParameterName(i));
            setMethod.append(codeStyleSettings.PARAMETER_NAME_SUFFIX);
            setMethod.append(']');
        }
        setMethod.append("=");
        setMethod.append(codeStyleSettings.PARAMETER_NAME_PREFIX);
        setMethod.append(singularFieldName);
        setMethod.append(codeStyleSettings.PARAMETER_NAME_SUFFIX);
        setMethod.append(';');
        setMethod.append('}');

        PsiUtils.addMethodToClass(containingClass,
                setMethod.toString(), insertionTarget);
    }

    /**
     * Index parameters are named i, j and k for the first three dimensions, then i1, i2 and so on
     * from the fourth dimension onward.
     */
    @NonNls private static String indexParameterName(int i) {
        switch (i) {
            case 0:
                return "i";
            case 1:
                return "j";
            case 2:
                return "k";
            default:
                return "i" + (i - 2);
        }
    }

    /**
     * Builds the matching read method that takes only the indices; for the grid example it gives
     * public int getCellAt(int i,int j){return grid[i][j];}.
     */
    private static void addGetAtMethod(PsiClass containingClass,
                                       PsiField field,
                                       String fieldName,
                                       String singularFieldName,
                                       PsiType elementType,
                                       PsiArrayType arrayType,
                                       PsiElement insertionTarget) {
        final CodeStyleSettings codeStyleSettings =
         CodeStyleSettingsManager.getInstance(
          containingClass.getManager().getProject()).getCurrentSettings();
        final String getMethodName = "get" +
                StringUtil.capitalize(singularFieldName) +
                "At";
        if (PsiUtils.classHasMethod(containingClass,
                getMethodName)) {
            return;
        }
        final StringBuilder getMethod = new StringBuilder(128);
        final String modifiers = field.hasModifierProperty(PsiModifier.STATIC) ?
                "static " : "";

        getMethod.append("public " + modifiers +
         elementType.getPresentableText() + ' ');
        getMethod.append(getMethodName);
        getMethod.append('(');
        final int arrayDimensions = arrayType.getArrayDimensions();
        for (int i = 0; i < arrayDimensions; i++) {
            // A comma goes before every index but the first, unlike the setter, where the value
            // parameter already comes first.
            if (i != 0) {
                getMethod.append(',');
            }
            getMethod.append(codeStyleSettings.GENERATE_FINAL_PARAMETERS
             ? "final " : "");
            getMethod.append("int ");
            getMethod.append(codeStyleSettings.PARAMETER_NAME_PREFIX);
            getMethod.append(indexParameterName(i));
            getMethod.append(codeStyleSettings.PARAMETER_NAME_SUFFIX);
        }
        getMethod.append(')');
        getMethod.append('{');
        getMethod.append("return ");
        getMethod.append(fieldName);
        for (int i = 0; i < arrayDimensions; i++) {
            getMethod.append('[');
            getMethod.append(codeStyleSettings.PARAMETER_NAME_PREFIX);
            getMethod.append(indexParameterName(i));
            getMethod.append(codeStyleSettings.PARAMETER_NAME_SUFFIX);
            getMethod.append(']');
        }
        getMethod.append(";}");

        PsiUtils.addMethodToClass(containingClass,
                getMethod.toString(), insertionTarget);
    }

    /**
     * Builds a no-argument getter, named from the stripped rather than the singular name, whose
     * body returns the result of clone() on the array instead of the field itself.
     */
    private static void addCloneGetter(PsiClass containingClass,
                                       PsiField field,
                                       String fieldName,
                                       String strippedFieldName,
                                       String typeString,
                                       PsiElement insertionTarget) {

        final String getMethodName = "get" +
                StringUtil.capitalize(strippedFieldName);
        if (PsiUtils.classHasMethod(containingClass,
                getMethodName)) {
            return;
        }
        final StringBuilder getMethod = new StringBuilder(128);
        final String modifiers =
         field.hasModifierProperty(PsiModifier.STATIC) ? "static " : "";
        getMethod.append("public " + modifiers + typeString + ' ');
        getMethod.append(getMethodName + "()");
        getMethod.append('{');
        // From language level 5, clone() on an array returns the array type and needs no cast; at
        // lower levels it returns Object, so the array type text is cast in.
        if (PsiUtil.isLanguageLevel5OrHigher(containingClass)) {
            getMethod.append("return " + fieldName + ".clone();");
        } else {
            getMethod.append("return (" + typeString + ')' + fieldName + ".clone();");
        }
        getMethod.append('}');
        PsiUtils.addMethodToClass(containingClass,
                getMethod.toString(), insertionTarget);
    }

  private static void showMemberChooser(final List<PsiField> fields,
                                        final Project project,
                                        final PsiElement sibling) {
    // Each candidate field is wrapped so that MemberChooser can list it.
    final PsiFieldMember[] fieldMembers = new PsiFieldMember[fields.size()];
    for (int i = 0; i < fields.size(); i++) {
      fieldMembers[i] = new PsiFieldMember(fields.get(i));
    }
    final MemberChooser chooser = new MemberChooser(fieldMembers, true, true, project);
    chooser.setCopyJavadocVisible(false);
    chooser.setTitle(RefactorJBundle.message("generate.array.access.methods.title"));
    chooser.setSize(200, 200);
    // The dialog is shown later on the Swing event thread, after executeWriteAction has returned,
    // and the changes then run in the command started by runAccessMethodsCommand rather than in
    // the handler's own write action.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        chooser.show();
        // Cancelling adds nothing; otherwise the selected wrappers are unwrapped back into fields.
        if (chooser.getExitCode() == MemberChooser.CANCEL_EXIT_CODE) {
          return;
        }
        final List<PsiFieldMember> members =
         (List<PsiFieldMember>) chooser.getSelectedElements();
        if (members != null) {
          final List<PsiField> fields = new ArrayList<PsiField>();
          for (PsiFieldMember member : members) {
            fields.add((PsiField) member.getPsiElement());
          }
          runAccessMethodsCommand(fields, project, sibling);
        }
      }
    });
  }

  static void runAccessMethodsCommand(
    final List<PsiField> fields, Project project, final PsiElement sibling) {
    // One command makes the whole generation a single undo step named by the bundle string, and
    // the inner write action is what allows the PSI changes.
    CommandProcessor.getInstance().executeCommand(project,
      new Runnable() {

        @Override
        public void run() {
          ApplicationManager.getApplication().runWriteAction(new Runnable() {
            @Override
            public void run() {
              generateAccessMethods(fields, sibling);
            }
          });
        }
      },
     RefactorJBundle.message("generate.array.methods.undo.string"),
     null);
  }

  /**
   * Adds the methods for each field in selection order, then reformats the class of the first
   * field once, after all insertions are done.
   */
  private static void generateAccessMethods(List<PsiField> fields,
                                                   PsiElement sibling) {

    for (PsiField field : fields) {
      addAccessMethodsForField(field, sibling);
    }
    final PsiClass containingClass = fields.get(0).getContainingClass();
    PsiUtils.reformatClass(containingClass);
  }

}
