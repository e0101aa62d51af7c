// Stand-in for the host IDE's action manager; holds only what this project calls.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.actionSystem.ex.CustomComponentAction;
import com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionManager {
  private static final ActionManager ourInstance = new ActionManager();

  private final Map<String, AnAction> myActions = new ConcurrentHashMap<>();

  public static ActionManager getInstance() {
    return ourInstance;
  }

  /** The action registered under this id in a plugin descriptor, or one of the host's own, created once; null when there is none. */
  public AnAction getAction(String id) {
    if (id.equals("$Undo") || id.equals("$Redo")) return myActions.computeIfAbsent(id, i -> new UndoRedoAction(i.equals("$Undo")));
    String className = PluginManagerCore.getActionClassName(id);
    return className == null ? null : myActions.computeIfAbsent(id, i -> (AnAction)PluginManagerCore.instantiate(className));
  }

  /** Undo or redo in the editor of the event's data context. */
  private static final class UndoRedoAction extends AnAction {
    private final boolean myUndo;

    UndoRedoAction(boolean undo) {
      myUndo = undo;
      setShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_Z, undo ? InputEvent.CTRL_DOWN_MASK : InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)));
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      Editor editor = e.getData(CommonDataKeys.EDITOR);
      if (editor == null || editor.getProject() == null) return;
      FileEditor fileEditor = TextEditorProvider.getInstance().getTextEditor(editor);
      if (myUndo) UndoManager.getInstance(editor.getProject()).undo(fileEditor);
      else UndoManager.getInstance(editor.getProject()).redo(fileEditor);
    }
  }

  /**
   * A row of buttons, one per action of the group, each performing its action when pressed; an action with its own
   * component shows that instead.
   */
  public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, horizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
    // The children are read once, when the toolbar is built, and update is never called, so each
    // button keeps its first icon and text and stays enabled. The IDE's toolbar updates its
    // actions again and again.
    for (AnAction action : group.getChildren(null)) {
      Presentation presentation = action.getTemplatePresentation();
      if (action instanceof CustomComponentAction) {
        panel.add(((CustomComponentAction)action).createCustomComponent(presentation, place));
        continue;
      }
      JButton button = new JButton(presentation.getIcon());
      button.setToolTipText(presentation.getText());
      button.setBorder(BorderFactory.createEmptyBorder());
      button.setPreferredSize(ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE);
      // A pressed button passes an empty data context, unlike the IDE, which passes the data
      // context of the toolbar's component.
      button.addActionListener(e -> action.actionPerformed(new AnActionEvent(presentation)));
      panel.add(button);
    }
    return new ActionToolbar() {
      private JComponent myTargetComponent;
      private ToolbarLayoutStrategy myLayoutStrategy;

      @Override
      public JComponent getComponent() {
        return panel;
      }

      @Override
      public JComponent getTargetComponent() {
        return myTargetComponent;
      }

      @Override
      public void setTargetComponent(JComponent component) {
        myTargetComponent = component;
      }

      @Override
      public ToolbarLayoutStrategy getLayoutStrategy() {
        return myLayoutStrategy;
      }

      @Override
      public void setLayoutStrategy(ToolbarLayoutStrategy strategy) {
        // The strategy is only stored and never changes the panel's layout.
        myLayoutStrategy = strategy;
      }
    };
  }
}
