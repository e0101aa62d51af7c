/*
 * Tests an editor action that adds index accessors for an array field of a Java class. enabledAt
 * builds a fresh project, document, PSI file and editor from the given source. It puts the caret
 * on the first match of caretAt and returns whether the action's update enabled it. The document,
 * editor and data context stay in fields, so actionPerformed and the assertions use that same
 * setup. Generation completes on the event thread, so each test drains the queue before reading
 * the text.
 */
package com.ixretro.rpp.generatearraymethods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.PsiJavaFileImpl;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class GenerateArrayMethodsActionTest {
    static {
        // no one is at the screen: the member chooser takes all fields
        System.setProperty("java.awt.headless", "true");
    }

    private final GenerateArrayMethodsAction action = new GenerateArrayMethodsAction();
    private Document document;
    private EditorImpl editor;
    private DataContext context;

    private boolean enabledAt(String source, String caretAt) {
        final Project project = new ProjectImpl("rpp");
        document = new DocumentImpl(source);
        final PsiJavaFileImpl file = new PsiJavaFileImpl(project, new VirtualFile(true), document);
        editor = new EditorImpl(document);
        // indexOf finds the first occurrence, so caretAt must first appear at the field meant to
        // be under the caret.
        editor.moveToOffset(source.indexOf(caretAt));
        context = new DataContext() {
            public Object getData(String dataId) {
                // Only the project and the PSI file are supplied; any other key yields null.
                return dataId.equals(DataConstants.PROJECT) ? project : dataId.equals("psi.File") ? file : null;
            }
        };
        final Presentation presentation = new Presentation();
        action.update(editor, presentation, context);
        return presentation.isEnabled();
    }

    /** The member chooser runs later on the event thread. */
    private static void drainEventQueue() throws Exception {
        // invokeAndWait returns only after this empty task has run, and the task runs behind
        // whatever the action queued earlier.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    @Test
    void generatesTheAccessorsOfAnArrayField() throws Exception {
        assertTrue(enabledAt("class A {\n    int[] values;\n    String name;\n}\n", "values"));
        action.actionPerformed(editor, context);
        drainEventQueue();
        // Expected: public setter and element getter with one int index, the setter parameter
        // named after the field without its trailing s, then a getter returning a clone, all
        // inserted right after the field.
        assertEquals("class A {\n"
                + "    int[] values;\n"
                + "    public void setValueAt(int value, int i) {\n"
                + "        values[i] = value;\n"
                + "    }\n"
                + "\n"
                + "    public int getValueAt(int i) {\n"
                + "        return values[i];\n"
                + "    }\n"
                + "\n"
                + "    public int[] getValues() {\n"
                + "        return values.clone();\n"
                + "    }\n"
                + "\n"
                + "    String name;\n"
                + "}\n", document.getText());
        // After generation, the action must be disabled when the caret is on the String field.
        assertFalse(enabledAt(document.getText(), "name"));
    }

    @Test
    void staticFieldGetsStaticAccessorsWithAnIndexPerDimensionAndKeepsItsGetter() throws Exception {
        // A getter for the array already exists, so the expected text has no clone getter and
        // keeps that one, spread over several lines.
        assertTrue(enabledAt("class A {\n    static String[][] names;\n"
                + "    static String[][] getNames() { return names; }\n}\n", "names"));
        action.actionPerformed(editor, context);
        drainEventQueue();
        // Two dimensions give indices i and j, and both accessors are static like the field.
        assertEquals("class A {\n"
                + "    static String[][] names;\n"
                + "    public static void setNameAt(String name, int i, int j) {\n"
                + "        names[i][j] = name;\n"
                + "    }\n"
                + "\n"
                + "    public static String getNameAt(int i, int j) {\n"
                + "        return names[i][j];\n"
                + "    }\n"
                + "\n"
                + "    static String[][] getNames() {\n"
                + "        return names;\n"
                + "    }\n"
                + "}\n", document.getText());
    }

    @Test
    void disabledWithoutArrayField() {
        assertFalse(enabledAt("class A {\n    String name;\n}\n", "name"));
    }
}
