// Stand-in for the host IDE's action; holds only what this project calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import java.awt.event.ActionEvent;

public abstract class AnAction {
  private final Presentation myTemplatePresentation = new Presentation();
  private ShortcutSet myShortcutSet = CustomShortcutSet.EMPTY;

  public final Presentation getTemplatePresentation() {
    return myTemplatePresentation;
  }

  public abstract void actionPerformed(AnActionEvent e);

  public void update(AnActionEvent e) { }

  public final ShortcutSet getShortcutSet() {
    return myShortcutSet;
  }

  public final void setShortcutSet(ShortcutSet shortcutSet) {
    myShortcutSet = shortcutSet;
  }

  /** Binds the shortcuts while focus is inside the component, until the disposable is disposed. */
  public final void registerCustomShortcutSet(ShortcutSet shortcutSet, JComponent component, Disposable parentDisposable) {
    myShortcutSet = shortcutSet;
    if (component == null) return;
    AbstractAction swingAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The action runs with an empty data context, and update is not called first. So it runs
        // even where the IDE would find it disabled.
        AnAction.this.actionPerformed(new AnActionEvent(DataContext.EMPTY_CONTEXT, new Presentation()));
      }
    };
    for (KeyStroke keyStroke : shortcutSet.getKeyStrokes()) {
      component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, swingAction);
      component.getActionMap().put(swingAction, swingAction);
    }
    if (parentDisposable != null) {
      Disposer.register(parentDisposable, () -> {
        for (KeyStroke keyStroke : shortcutSet.getKeyStrokes()) component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(keyStroke);
        component.getActionMap().remove(swingAction);
      });
    }
  }
}
