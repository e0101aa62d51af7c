/*
 * Splits a Java string literal at the editor selection into a concatenation of up to three
 * literals. findMatchingElement walks up from the caret to the nearest double-quoted literal and
 * checks that the selection bounds, measured from that literal, fall inside it and would actually
 * cut it; isAvailable offers the intention only when it finds one. invoke first asks for the file
 * to be made writable, looks up the same literal again and hands it to processIntention.
 * processIntention builds the replacement text and swaps it in through MutationUtils inside the
 * write action that startInWriteAction requests.
 */
package com.ixretro.rpp.extractconcatenation;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.ReadonlyStatusHandler;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.refactoring.RefactorJBundle;
import com.intellij.refactoring.psi.MutationUtils;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExtractConcatenationIntention
        implements IntentionAction {

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file)
            throws IncorrectOperationException {
        // ensureFilesWritable is asked to make the file writable; if it stays read-only, nothing
        // is changed.
        if (isFileReadOnly(project, file)) {
            return;
        }
        // Repeats the lookup that isAvailable made, because the caret or selection may have moved
        // since; null here means the split no longer applies.
        final PsiElement element = findMatchingElement(file, editor);
        if (element == null) {
            return;
        }
        processIntention(element, editor);
    }

    @Override
    @NotNull
    public String getText() {
        // The menu text and the family name use the same bundle key.
        return RefactorJBundle.message("split.string");
    }

    @Override
    @NotNull
    public String getFamilyName() {
        return RefactorJBundle.message("split.string");
    }

    protected void processIntention(
            @NotNull PsiElement element, Editor editor)
            throws IncorrectOperationException {
        final SelectionModel selectionModel = editor.getSelectionModel();
        final int selectionStart = selectionModel.getSelectionStart();
        final int selectionEnd = selectionModel.getSelectionEnd();
        final int elementOffset = element.getTextRange().
                getStartOffset();
        // Offsets are taken relative to the literal's own text, so index 0 is the opening quote
        // and text.length() - 1 the closing one. Example: the literal "hello" (7 characters with
        // quotes) at offset 0 with ell selected gives start 2 and end 5.
        final int start = selectionStart - elementOffset;
        final int end = selectionEnd - elementOffset;
        final String text = element.getText();
        final String preString;
        // Text before the selection, closed with a new quote; with start 2 this becomes the
        // literal "h".
        if (start > 1) {
            preString = text.substring(0, start) + '"';
        } else {
            preString = null;
        }
        final String postString;
        // Text after the selection, reopened with a quote; with end 5 this becomes the literal
        // "o". An end at or past the closing quote leaves no tail.
        if (end < text.length() - 1) {
            postString = '"' + text.substring(end);
        } else {
            postString = null;
        }
        final String middle = text.substring(start, end);
        final StringBuilder newExpressionText =
                new StringBuilder(text.length() + 10);
        if (preString != null) {
            newExpressionText.append(preString);
            newExpressionText.append('+');
        }
        // An empty selection adds no middle piece; otherwise the selected characters are wrapped
        // in quotes, giving "ell" in the example, so the whole result is "h"+"ell"+"o".
        if (start < end) {
            if (start > 0) {
                newExpressionText.append('"');
            }
            newExpressionText.append(middle);
            if (end < text.length()) {
                newExpressionText.append('"');
            }
        }
        if (postString != null) {
            if (start < end) {
                newExpressionText.append('+');
            }
            newExpressionText.append(postString);
        }

        final String newExpressionString = newExpressionText.toString();
        // The cast holds for what findMatchingElement returns, which is always a
        // PsiLiteralExpression; the literal is replaced by the parsed concatenation.
        MutationUtils.replaceExpression(newExpressionString,
                (PsiExpression) element);
    }

    @Nullable
    protected PsiElement findMatchingElement(PsiFile file, Editor editor) {
        final SelectionModel selectionModel = editor.getSelectionModel();
        final int selectionStart = selectionModel.getSelectionStart();
        final int selectionEnd = selectionModel.getSelectionEnd();
        // Starts from the token under the caret and climbs its parents until a double-quoted
        // literal is reached; the selection bounds are then measured from that literal's start.
        PsiElement element =
                file.findElementAt(editor.getCaretModel().getOffset());
        while (element != null) {
            if (isStringLiteral(element)) {
                final int length = element.getTextLength();
                final int elementOffset =
                        element.getTextRange().getStartOffset();
                int start = selectionStart - elementOffset;
                if (start == 0) {
                    // a selection starting at the opening quote counts
                    // as starting just inside it
                    start = 1;
                }
                int end = selectionEnd - elementOffset;
                if (end == 0) {
                    // a caret at the opening quote counts as
                    // standing just inside it
                    end = 1;
                }
                if (end == length) {
                    // a selection ending after the closing quote counts
                    // as ending just inside it
                    end--;
                }
                // A selection reaching outside the literal cannot split it.
                if (start < 0 || end > length) {
                    return null;
                }
                // Rejects a selection whose two ends both lie on the content edges, such as the
                // whole content of "hello" (start 1, end 6 for length 7), because splitting there
                // produces no new piece.
                if ((start == 1 || start == length - 1) &&
                        (end == 1 || end == length - 1)) {
                    return null;
                }
                return element;
            }
            element = element.getParent();
        }
        return null;
    }

    private static boolean isStringLiteral(PsiElement element) {
        // A literal counts only when its text begins with a double quote, so numeric, character,
        // boolean and null literals are skipped.
        if (!(element instanceof PsiLiteralExpression)) {
            return false;
        }
        final String elementText = element.getText();
        return elementText.startsWith("\"");
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor,
                               PsiFile file) {
        return findMatchingElement(file, editor) != null;
    }

    @Override
    public boolean startInWriteAction() {
        // invoke runs inside a write action, which the PSI replacement done in processIntention
        // needs.
        return true;
    }

    protected static boolean isFileReadOnly(Project project,
                                            PsiFile file) {
        final VirtualFile virtualFile = file.getVirtualFile();
        final ReadonlyStatusHandler readonlyStatusHandler =
                ReadonlyStatusHandler.getInstance(project);
        final VirtualFile[] files = {virtualFile};
        final ReadonlyStatusHandler.OperationStatus status =
                readonlyStatusHandler.ensureFilesWritable(files);
        return status.hasReadonlyFiles();
    }
}
