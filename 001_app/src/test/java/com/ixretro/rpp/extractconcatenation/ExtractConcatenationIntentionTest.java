/*
 * Tests an intention that splits a Java string literal around the editor selection. Each test
 * starts from the one-line class in SOURCE. It moves the shared editor through select and then
 * either invokes the intention and compares the document text, or checks that the intention is not
 * offered.
 */
package com.ixretro.rpp.extractconcatenation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.PsiJavaFileImpl;
import org.junit.jupiter.api.Test;

class ExtractConcatenationIntentionTest {
    private static final String SOURCE = "class A { String s = \"abcd\"; }";
    private final Project project = new ProjectImpl("rpp");
    private final Document document = new DocumentImpl(SOURCE);
    private final PsiJavaFileImpl file = new PsiJavaFileImpl(project, new VirtualFile(true), document);
    private final EditorImpl editor = new EditorImpl(document);
    private final ExtractConcatenationIntention intention = new ExtractConcatenationIntention();

    /** Selects the part of the literal from start to end, counted from its opening quote. */
    private boolean select(int start, int end) {
        // Offsets from here: 0 is the opening quote, 1 to 4 are the letters a to d, 5 is the
        // closing quote and 6 is the semicolon.
        final int literal = SOURCE.indexOf('"');
        editor.moveToOffset(literal + start);
        editor.setSelection(literal + start, literal + end);
        return intention.isAvailable(project, editor, file);
    }

    @Test
    void splitsTheLiteralIntoBeforeSelectionAndAfter() {
        // Offsets 2 to 4 cover "bc", so "a" before it and "d" after it each become their own
        // literal.
        select(2, 4);
        intention.invoke(project, editor, file);
        assertEquals("class A { String s = \"a\" + \"bc\" + \"d\"; }", document.getText());
    }

    @Test
    void selectionAtAnEndGivesTwoLiterals() {
        // Offsets 3 to 6 cover "cd" and the closing quote, so nothing is left after the selection
        // and only two literals result.
        select(3, 6);
        intention.invoke(project, editor, file);
        assertEquals("class A { String s = \"ab\" + \"cd\"; }", document.getText());
    }

    @Test
    void notOfferedWhenTheSelectionSplitsOffNothing() {
        // The first selection covers all four letters, the second the whole literal with its
        // quotes, and the third is empty.
        assertFalse(select(1, 5));
        assertFalse(select(0, 6));
        assertFalse(select(0, 0));
    }

    @Test
    void notOfferedWhenTheSelectionReachesOutOfTheLiteral() {
        // Offset 8 ends past the semicolon; the next check keeps the caret inside but starts the
        // selection two characters before the opening quote.
        assertFalse(select(3, 8));
        final int literal = SOURCE.indexOf('"');
        editor.moveToOffset(literal + 3);
        editor.setSelection(literal - 2, literal + 3);
        assertFalse(intention.isAvailable(project, editor, file));
    }
}
