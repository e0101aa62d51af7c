// Stand-in for the host IDE's action manager; holds only what this project calls.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.plugins.PluginManagerCore;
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

  /** An action of the plugin descriptors, created on first request, or one of the host's own. */
  public AnAction getAction(String id) {
    return myActions.computeIfAbsent(id, actionId -> {
      if (actionId.equals("$Undo")) return new UndoRedoAction(true);
      if (actionId.equals("$Redo")) return new UndoRedoAction(false);
      String className = PluginManagerCore.getActionClassNames().get(actionId);
      return className == null ? null : (AnAction)PluginManagerCore.instantiate(className);
    });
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

  /** A row of buttons, one per action of the group, each performing its action when pressed. */
  public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, horizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
    for (AnAction action : group.getChildren(null)) {
      Presentation presentation = action.getTemplatePresentation();
      JButton button = new JButton(presentation.getIcon());
      button.setToolTipText(presentation.getText());
      button.setBorder(BorderFactory.createEmptyBorder());
      button.setPreferredSize(ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE);
      button.addActionListener(e -> action.actionPerformed(new AnActionEvent(presentation)));
      panel.add(button);
    }
    return new ActionToolbar() {
      @Override
      public JComponent getComponent() {
        return panel;
      }

      @Override
      public void setTargetComponent(JComponent component) { }

      @Override
      public void setLayoutStrategy(ToolbarLayoutStrategy strategy) { }
    };
  }
}
