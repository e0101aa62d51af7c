/*
 * Editor action that runs GenerateArrayMethodsHandler and is enabled only while the caret sits
 * inside a class for which ArrayUtils.getUnimplementedArrayFields reports at least one field.
 */
package com.ixretro.rpp.generatearraymethods;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorAction;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.ixretro.rpp.utils.ArrayUtils;

import java.util.List;

public class GenerateArrayMethodsAction extends EditorAction {
    public GenerateArrayMethodsAction(){
        super(new GenerateArrayMethodsHandler());

    }

    @Override
    public void update(Editor editor, Presentation presentation, DataContext dataContext) {
        final int offset = editor.getCaretModel().getOffset();
        // The file is read from the data context under the "psi.File" key; without a file, or
        // without a token at the caret, the action is disabled.
        final PsiFile file = (PsiFile) dataContext.getData("psi.File");
        if(file == null)
        {
          presentation.setEnabled(false);
          return;
        }
        final PsiElement element = file.findElementAt(offset);
        if(element == null)
        {
          presentation.setEnabled(false);
          return;
        }
        // Only the nearest enclosing class is examined, so inside a nested class the fields of the
        // outer class are not considered.
        final PsiClass containingClass =
         (PsiClass)PsiTreeUtil.getParentOfType(element, PsiClass.class);
        if(containingClass == null)
        {
          presentation.setEnabled(false);
          return;
        }


        final List<PsiField> fields = ArrayUtils.getUnimplementedArrayFields(containingClass);
        // A null list and an empty list both mean there is nothing to generate.
        if (fields == null || fields.isEmpty()) {
          presentation.setEnabled(false);
          return;
        }


        presentation.setEnabled(true);
    }
}
