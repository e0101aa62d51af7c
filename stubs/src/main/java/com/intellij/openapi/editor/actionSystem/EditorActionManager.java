// Stand-in for the host IDE's editor action manager; holds only what this project calls.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The caret moves behind EditorLeft/Right/Up/Down, each wrapped by the editorActionHandler
 * extensions of the plugin descriptors, which get the handler they wrap.
 */
public class EditorActionManager {
  private static final EditorActionManager ourInstance = new EditorActionManager();
  private final Map<String, EditorActionHandler> myHandlers = new ConcurrentHashMap<>();

  public static EditorActionManager getInstance() {
    return ourInstance;
  }

  /**
   * Unlike the IDE, which takes the handler from the registered editor action, each id gets a
   * caret mover wrapped in the plugins' handler classes, cached on first call; ids other than the
   * four arrow moves throw only when run.
   */
  public EditorActionHandler getActionHandler(String actionId) {
    return myHandlers.computeIfAbsent(actionId, id -> {
      EditorActionHandler handler = new CaretMoveHandler(id);
      for (String className : PluginManagerCore.getEditorActionHandlerClassNames(id)) {
        handler = (EditorActionHandler)PluginManagerCore.instantiate(className, handler);
      }
      return handler;
    });
  }

  public EditorActionHandler setActionHandler(String actionId, EditorActionHandler handler) {
    return myHandlers.put(actionId, handler);
  }

  private static final class CaretMoveHandler extends EditorActionHandler {
    private final String myId;

    CaretMoveHandler(String id) {
      myId = id;
    }

    @Override
    protected void doExecute(Editor editor, Caret caret, DataContext dataContext) {
      if (caret == null) caret = editor.getCaretModel().getPrimaryCaret();
      LogicalPosition position = caret.getLogicalPosition();
      switch (myId) {
        case "EditorLeft" -> caret.moveToOffset(Math.max(0, caret.getOffset() - 1));
        case "EditorRight" -> caret.moveToOffset(Math.min(editor.getDocument().getTextLength(), caret.getOffset() + 1));
        case "EditorUp" -> caret.moveToLogicalPosition(new LogicalPosition(Math.max(0, position.line - 1), position.column));
        case "EditorDown" -> caret.moveToLogicalPosition(new LogicalPosition(position.line + 1, position.column));
        default -> throw new UnsupportedOperationException(myId);
      }
    }
  }
}
