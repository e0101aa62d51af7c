// Stand-in for the host IDE's frame around a component; holds only what this project calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.WindowConstants;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A window showing the component; closing the window disposes the wrapper and what is registered
 * under it. Without a display the wrapper is open all the same, with no window.
 */
public class FrameWrapper implements Disposable {
  private static final List<FrameWrapper> ourOpenFrames = new CopyOnWriteArrayList<>();
  private final String title;
  private final JComponent component;
  private JFrame frame;
  private boolean disposed;

  public FrameWrapper(Project project, String dimensionKey, boolean isDialog, String title, JComponent component) {
    this.title = title;
    this.component = component;
  }

  /** The frames shown and not yet closed, oldest first. */
  public static List<FrameWrapper> getOpenFrames() {
    return List.copyOf(ourOpenFrames);
  }

  public String getTitle() {
    return title;
  }

  public JComponent getComponent() {
    return component;
  }

  public void show() {
    ourOpenFrames.add(this);
    if (GraphicsEnvironment.isHeadless()) return;
    frame = new JFrame(title);
    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        close();
      }
    });
    frame.add(component);
    frame.setSize(900, 600);
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }

  public void close() {
    Disposer.dispose(this);
  }

  @Override
  public void dispose() {
    if (disposed) return;
    disposed = true;
    ourOpenFrames.remove(this);
    if (frame != null) frame.dispose();
  }
}
