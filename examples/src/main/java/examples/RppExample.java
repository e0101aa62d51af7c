/*
 * Loads a plug-in's classes by name from its descriptor and drives them against an in-memory Java
 * file. The descriptor supplies the intention's class name and the action's class attribute, and
 * both classes are built by reflection. The editor and the file share one document, so each edit
 * is read back from that document. The intention runs inside a write action. The action is
 * updated, run, then updated again on the same presentation after its edit.
 */
package examples;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.actionSystem.EditorAction;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.PsiJavaFileImpl;
import java.net.URL;
import java.util.Collections;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

/**
 * Plays the host for the editor plug-in com.ixretro.rpp: loads its intention and action from its plugin.xml,
 * splits a string literal at a selection, then generates array accessors at a caret, printing the source
 * after each.
 */
public class RppExample {
  /**
   * The source holds an int array field and a two-dimensional String array field for the accessor
   * action, and one string literal for the intention.
   */
  private static final String SOURCE = "public class Greeter {\n"
      + "    private int[] counts = new int[3];\n"
      + "    static String[][] names;\n"
      + "\n"
      + "    public String greeting() {\n"
      + "        return \"Hello, World!\";\n"
      + "    }\n"
      + "}\n";

  public static void main(String[] args) throws Exception {
    // Every plugin.xml on the classpath is parsed; the last one whose first id element matches is
    // kept, and if none matches, plugin stays null and the lookups below throw.
    Element plugin = null;
    for (URL url : Collections.list(RppExample.class.getClassLoader().getResources("META-INF/plugin.xml"))) {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.openStream()).getDocumentElement();
      if (root.getElementsByTagName("id").item(0).getTextContent().equals("com.ixretro.rpp")) plugin = root;
    }
    // The intention class comes from the className child of the first intentionAction element, the
    // action class from the class attribute of the first action element.
    String intentionClass = ((Element) plugin.getElementsByTagName("intentionAction").item(0))
        .getElementsByTagName("className").item(0).getTextContent();
    String actionClass = ((Element) plugin.getElementsByTagName("action").item(0)).getAttribute("class");
    // Both classes need a public no-argument constructor, and the casts throw if they don't
    // implement these types.
    IntentionAction intention = (IntentionAction) Class.forName(intentionClass).getConstructor().newInstance();
    EditorAction action = (EditorAction) Class.forName(actionClass).getConstructor().newInstance();

    Project project = new ProjectImpl("rpp");
    Document document = new DocumentImpl(SOURCE);
    PsiJavaFileImpl file = new PsiJavaFileImpl(project, new VirtualFile(true), document);
    EditorImpl editor = new EditorImpl(document);
    // The data context answers only the project and file ids; every other id gives null.
    DataContext context = id -> DataConstants.PROJECT.equals(id) ? project : DataConstants.PSI_FILE.equals(id) ? file : null;
    System.out.println(SOURCE);

    // The caret and the selection cover the first "World", which lies inside the literal "Hello,
    // World!", so the selection falls within the string.
    int world = document.getText().indexOf("World");
    editor.moveToOffset(world);
    editor.setSelection(world, world + "World".length());
    System.out.println("== " + intention.getText() + " with \"World\" selected: offered "
        + intention.isAvailable(project, editor, file));
    // The intention edits the document, so it is invoked inside a write action.
    ApplicationManager.getApplication().runWriteAction(() -> intention.invoke(project, editor, file));
    System.out.println(document.getText());

    // The caret goes to the first "greeting", the method's name.
    editor.moveToOffset(document.getText().indexOf("greeting"));
    Presentation presentation = new Presentation();
    action.update(editor, presentation, context);
    System.out.println("== array accessors with the caret in greeting(): enabled " + presentation.isEnabled());
    action.actionPerformed(editor, context);
    // the member chooser runs later on the event thread
    SwingUtilities.invokeAndWait(() -> { });
    // The empty task was queued behind the chooser's work, so by the time invokeAndWait returns
    // the generated code is in the document.
    System.out.println(document.getText());
    // The same presentation is updated again, so its enabled flag now reflects the file after
    // generation.
    action.update(editor, presentation, context);
    System.out.println("== array accessors again: enabled " + presentation.isEnabled());
  }
}
