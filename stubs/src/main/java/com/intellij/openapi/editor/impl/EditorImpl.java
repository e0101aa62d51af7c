// Stand-in for the host IDE's text editor; holds only what this project calls.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.ComponentInlayRenderer;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorGutter;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayProperties;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.EditorGutterComponentEx;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * An editor on a document: a caret, a selection (the caret when there is none), a monospaced view
 * with a line-number gutter, and block inlays holding Swing components above their lines.
 */
public class EditorImpl extends UserDataHolderBase implements EditorEx, CaretModel, Caret, SelectionModel, ScrollingModel {
  private static final int LEFT_MARGIN = 4;
  private final Document document;
  private final Project myProject;
  /**
   * A scheme of this editor only, not tied to the global one from EditorColorsManager; in the IDE
   * an editor's scheme delegates to the global scheme, so changes there reach the editor.
   */
  private final EditorColorsScheme myScheme = new EditorColorsScheme();
  private final MarkupModel myMarkupModel;
  private final List<BlockInlay<?>> myInlays = new ArrayList<>();
  private final Content myContent = new Content();
  private final Gutter myGutter = new Gutter();
  private final JScrollPane myScrollPane = new JScrollPane(myContent);
  private final JPanel myComponent = new JPanel(new BorderLayout());
  private InterLineBreakpointGutter myInterLineGutter;
  private final DocumentListener myRepainter = new DocumentListener() {
    @Override
    public void documentChanged(DocumentEvent event) {
      caret = Math.min(caret, document.getTextLength());
      relayout();
    }
  };
  private int caret;
  private int selectionStart = -1;
  private int selectionEnd = -1;
  private boolean myDisposed;

  public EditorImpl(Document document) {
    this(document, null);
  }

  public EditorImpl(Document document, Project project) {
    this.document = document;
    myProject = project;
    myMarkupModel = new MarkupModelImpl(document);
    document.addDocumentListener(myRepainter);
    myScheme.addPropertyChangeListener(e -> relayout());
    myScrollPane.setBorder(null);
    myScrollPane.getViewport().setBackground(myScheme.getDefaultBackground());
    myComponent.add(myGutter, BorderLayout.WEST);
    myComponent.add(myScrollPane, BorderLayout.CENTER);
    if (project != null) myInterLineGutter = new InterLineBreakpointGutter(this, myGutter, line -> lineY(line) - myScrollPane.getViewport().getViewPosition().y);
  }

  @Override
  public Document getDocument() {
    return document;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }

  /** Called by the editor factory on release. */
  public void release() {
    myDisposed = true;
    document.removeDocumentListener(myRepainter);
    if (myInterLineGutter != null) myInterLineGutter.dispose();
  }

  @Override
  public CaretModel getCaretModel() {
    return this;
  }

  @Override
  public SelectionModel getSelectionModel() {
    return this;
  }

  @Override
  public ScrollingModel getScrollingModel() {
    return this;
  }

  @Override
  public MarkupModel getMarkupModel() {
    return myMarkupModel;
  }

  @Override
  public EditorGutter getGutter() {
    return myGutter;
  }

  @Override
  public EditorGutterComponentEx getGutterComponentEx() {
    return myGutter;
  }

  @Override
  public EditorColorsScheme getColorsScheme() {
    return myScheme;
  }

  @Override
  public JComponent getContentComponent() {
    return myContent;
  }

  @Override
  public JComponent getComponent() {
    return myComponent;
  }

  @Override
  public JScrollPane getScrollPane() {
    return myScrollPane;
  }

  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener, Disposable parentDisposable) {
    myScheme.addPropertyChangeListener(listener);
    Disposer.register(parentDisposable, () -> myScheme.removePropertyChangeListener(listener));
  }

  // caret and selection

  @Override
  public int getOffset() {
    return caret;
  }

  @Override
  public void moveToOffset(int offset) {
    caret = Math.max(0, Math.min(offset, document.getTextLength()));
    removeSelection();
    myContent.repaint();
  }

  @Override
  public LogicalPosition getLogicalPosition() {
    int line = document.getLineNumber(caret);
    return new LogicalPosition(line, caret - document.getLineStartOffset(line));
  }

  @Override
  public void moveToLogicalPosition(LogicalPosition position) {
    int line = Math.max(0, Math.min(position.line, document.getLineCount() - 1));
    int start = document.getLineStartOffset(line);
    moveToOffset(start + Math.max(0, Math.min(position.column, document.getLineEndOffset(line) - start)));
  }

  @Override
  public int getCaretCount() {
    // Always a single caret, which is the editor itself; the IDE's editor can hold several carets.
    return 1;
  }

  @Override
  public Caret getPrimaryCaret() {
    return this;
  }

  @Override
  public int getSelectionStart() {
    return selectionStart < 0 ? caret : selectionStart;
  }

  @Override
  public int getSelectionEnd() {
    return selectionEnd < 0 ? caret : selectionEnd;
  }

  @Override
  public void setSelection(int startOffset, int endOffset) {
    selectionStart = startOffset;
    selectionEnd = endOffset;
  }

  @Override
  public boolean hasSelection() {
    return getSelectionStart() != getSelectionEnd();
  }

  @Override
  public void removeSelection() {
    selectionStart = selectionEnd = -1;
  }

  @Override
  public void scrollToCaret(ScrollType scrollType) {
    // The scroll type is ignored and the caret is only scrolled into view, so CENTER does not
    // centre it as it does in the IDE.
    Point p = offsetToXY(caret);
    myContent.scrollRectToVisible(new Rectangle(p.x, p.y, 2, lineHeight()));
  }

  // geometry

  private FontMetrics metrics() {
    return myContent.getFontMetrics(myScheme.getFont());
  }

  public int lineHeight() {
    return metrics().getHeight();
  }

  /** Top of a line's text: the lines above and every block inlay shown above this line or an earlier one. */
  private int lineY(int line) {
    int y = line * lineHeight();
    for (BlockInlay<?> inlay : myInlays) {
      if (inlay.isValid() && inlay.line() <= line) y += inlay.height();
    }
    return y;
  }

  @Override
  public Point offsetToXY(int offset) {
    int line = document.getLineNumber(offset);
    // Every character counts as one 'm' wide and a tab as one column, whereas the IDE measures
    // glyphs and expands tabs.
    return new Point(LEFT_MARGIN + (offset - document.getLineStartOffset(line)) * metrics().charWidth('m'), lineY(line));
  }

  private int xyToOffset(Point p) {
    int line = 0;
    while (line + 1 < document.getLineCount() && lineY(line + 1) <= p.y) line++;
    int column = Math.max(0, (p.x - LEFT_MARGIN + metrics().charWidth('m') / 2) / metrics().charWidth('m'));
    return Math.min(document.getLineStartOffset(line) + column, document.getLineEndOffset(line));
  }

  private void relayout() {
    myContent.revalidate();
    myContent.repaint();
    myGutter.revalidate();
    myGutter.repaint();
  }

  // inlays

  public <R extends ComponentInlayRenderer<?>> Inlay<R> addBlockInlay(int offset, InlayProperties properties, R renderer) {
    // The properties are not read, so the inlay always sits above its line; the IDE honours
    // showAbove and showWhenFolded.
    if (myDisposed || offset < 0 || offset > document.getTextLength()) return null;
    BlockInlay<R> inlay = new BlockInlay<>(document.createRangeMarker(offset, offset), renderer);
    myInlays.add(inlay);
    myContent.add(renderer.getComponent());
    relayout();
    return inlay;
  }

  private final class BlockInlay<R extends ComponentInlayRenderer<?>> implements Inlay<R> {
    private final RangeMarker myMarker;
    private final R myRenderer;

    BlockInlay(RangeMarker marker, R renderer) {
      myMarker = marker;
      myRenderer = renderer;
    }

    int line() {
      return document.getLineNumber(getOffset());
    }

    int height() {
      return myRenderer.getComponent().getPreferredSize().height;
    }

    @Override
    public int getOffset() {
      return myMarker.getStartOffset();
    }

    @Override
    public boolean isValid() {
      return myMarker.isValid() && myInlays.contains(this);
    }

    @Override
    public Rectangle getBounds() {
      return isValid() ? myRenderer.getComponent().getBounds() : null;
    }

    @Override
    public R getRenderer() {
      return myRenderer;
    }

    @Override
    public void update() {
      relayout();
    }

    @Override
    public void dispose() {
      myInlays.remove(this);
      myMarker.dispose();
      myContent.remove(myRenderer.getComponent());
      relayout();
    }
  }

  // view

  private final class Content extends JComponent {
    Content() {
      setLayout(null);
      setFocusable(true);
      setFocusTraversalKeysEnabled(false);
      // Only the four arrow keys are bound; keys such as Home, End or Page Down, which the IDE
      // binds to editor actions, do nothing here.
      bindAction("EditorLeft", KeyEvent.VK_LEFT);
      bindAction("EditorRight", KeyEvent.VK_RIGHT);
      bindAction("EditorUp", KeyEvent.VK_UP);
      bindAction("EditorDown", KeyEvent.VK_DOWN);
      // Typed characters edit the document straight from the key event, without the IDE's
      // typed-action handlers, command or write action.
      addKeyListener(new KeyAdapter() {
        @Override
        public void keyTyped(KeyEvent e) {
          char c = e.getKeyChar();
          if (e.isControlDown() || e.isAltDown() || c == KeyEvent.CHAR_UNDEFINED || c == KeyEvent.VK_ESCAPE) return;
          if (e.isShiftDown() && c == '\n') return;
          int start = getSelectionStart(), end = getSelectionEnd();
          if (c == '\b') {
            if (start == end && start > 0) start--;
            document.deleteString(start, end);
          }
          else if (c != KeyEvent.VK_DELETE) {
            document.replaceString(start, end, String.valueOf(c == '\r' ? '\n' : c));
            start++;
          }
          moveToOffset(start);
        }
      });
      addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          // A press only places the caret; dragging does not select, unlike the IDE.
          moveToOffset(xyToOffset(e.getPoint()));
          requestFocusInWindow();
        }
      });
      addFocusListener(new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent e) {
          repaint();
        }

        @Override
        public void focusLost(FocusEvent e) {
          repaint();
        }
      });
    }

    private void bindAction(String actionId, int keyCode) {
      getInputMap().put(KeyStroke.getKeyStroke(keyCode, 0), actionId);
      getActionMap().put(actionId, new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          EditorActionManager.getInstance().getActionHandler(actionId).execute(EditorImpl.this, null, DataContext.EMPTY_CONTEXT);
        }
      });
    }

    @Override
    public Dimension getPreferredSize() {
      int columns = 0;
      for (int line = 0; line < document.getLineCount(); line++) {
        columns = Math.max(columns, document.getLineEndOffset(line) - document.getLineStartOffset(line));
      }
      return new Dimension(LEFT_MARGIN * 2 + (columns + 1) * metrics().charWidth('m'), lineY(document.getLineCount()));
    }

    @Override
    public void doLayout() {
      int width = Math.max(getWidth(), myScrollPane.getViewport().getWidth());
      int[] shift = new int[document.getLineCount()];
      for (BlockInlay<?> inlay : myInlays) {
        if (!inlay.isValid()) continue;
        int line = inlay.line();
        inlay.getRenderer().getComponent().setBounds(0, lineY(line) - blockHeight(line) + shift[line], width, inlay.height());
        shift[line] += inlay.height();
      }
    }

    private int blockHeight(int line) {
      int height = 0;
      for (BlockInlay<?> inlay : myInlays) {
        if (inlay.isValid() && inlay.line() == line) height += inlay.height();
      }
      return height;
    }

    @Override
    protected void paintComponent(Graphics g) {
      g.setColor(myScheme.getDefaultBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setFont(myScheme.getFont());
      FontMetrics fm = metrics();
      for (int line = 0; line < document.getLineCount(); line++) {
        String text = document.getText().substring(document.getLineStartOffset(line), document.getLineEndOffset(line));
        g.setColor(myScheme.getDefaultForeground());
        g.drawString(text, LEFT_MARGIN, lineY(line) + fm.getAscent());
      }
      // Only each highlighter's effect colour is drawn, always as a zigzag and only along the
      // first line of its range; background, foreground and effect type are not applied as the IDE
      // does.
      for (RangeHighlighter highlighter : myMarkupModel.getAllHighlighters()) {
        Color color = highlighter.getTextAttributes() == null ? null : highlighter.getTextAttributes().getEffectColor();
        if (color == null || highlighter.getStartOffset() >= highlighter.getEndOffset()) continue;
        Point from = offsetToXY(highlighter.getStartOffset());
        Point to = offsetToXY(highlighter.getEndOffset());
        g.setColor(color);
        int y = from.y + fm.getHeight() - 2;
        for (int x = from.x; x < (to.y == from.y ? to.x : getWidth()); x += 4) {
          g.drawLine(x, y, x + 2, y + 2);
          g.drawLine(x + 2, y + 2, x + 4, y);
        }
      }
      if (isFocusOwner()) {
        Point p = offsetToXY(caret);
        g.setColor(myScheme.getDefaultForeground());
        g.fillRect(p.x, p.y, 2, fm.getHeight());
      }
    }
  }

  private final class Gutter extends EditorGutterComponentEx {
    @Override
    public Dimension getPreferredSize() {
      return new Dimension(metrics().charWidth('m') * (String.valueOf(document.getLineCount()).length() + 2), myContent.getPreferredSize().height);
    }

    @Override
    protected void paintComponent(Graphics g) {
      g.setColor(new Color(0xF2F2F2));
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(Color.GRAY);
      g.setFont(myScheme.getFont());
      int top = -myScrollPane.getViewport().getViewPosition().y;
      for (int line = 0; line < document.getLineCount(); line++) {
        int shift = myInterLineGutter == null ? 0 : myInterLineGutter.shiftFor(line);
        g.drawString(String.valueOf(line + 1), 4, top + lineY(line) + shift + metrics().getAscent());
      }
      if (myInterLineGutter != null) myInterLineGutter.paint(g);
    }
  }
}
