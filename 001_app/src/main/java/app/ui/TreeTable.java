/*
 * Shows a tree of items as a three-column table with no header: an expansion mark, the name and an
 * editable value, with rows the model reports as containers drawn across the name and value
 * columns. Expansion flips on a press in the first column or with the Left and Right keys, and
 * each change reports a structure change and selects the same row again. Enter, Tab and Shift-Tab
 * move the selection one row with wrap-around, and every selection is forced onto column 0 for
 * container rows and column 2 otherwise. A fixed column model holds the columns, and a mouse
 * listener resizes names and values by dragging their shared border.
 */
package app.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

final class TreeTable extends JTable {
    
    /**
     * Flips a group's expansion when a press lands in column 0 of its row; presses in other
     * columns, below the rows or on leaf rows do nothing.
     */
    static final class ToggleClickListener extends MouseAdapter {
        
        private final TreeTable table;
        /**
         * Columns, model and selection model are fetched once here, so the table must already hold
         * its model and columns when this listener is built.
         */
        final TableColumn toggleColumn;
        final ItemTableModel model;
        final ListSelectionModel selectionModel;
        
        public ToggleClickListener(TreeTable table) {
            super();
            this.table = table;
            TableColumnModel cm = table.getColumnModel();
            toggleColumn = cm.getColumn(0);
            model = (ItemTableModel)table.getModel();
            selectionModel = table.getSelectionModel();
        }
        
        public void mousePressed(MouseEvent e) {
            if (0 != table.columnAtPoint(e.getPoint()))
                return;
            int r = table.rowAtPoint(e.getPoint());
            int row = (r);
            // A press below the last row gives -1 from rowAtPoint and hits no item.
            if (row < 0)
                return;
            // The model returns the row's Item for column 0; only groups carry an expansion state.
            Item item = (Item)model.getValueAt(row, 0);
            if (item.isGroup() == false)
                return;
            
            ItemGroup property = (ItemGroup)item;
            property.setExpanded(!property.isExpanded());
            
            // The model is told its structure changed, then the pressed row is selected again so
            // it stays selected afterwards.
            model.fireTableStructureChanged();
            selectionModel.setSelectionInterval(row, row);
        }
    }
    
    /**
     * With no header, column widths change only through the ColumnResizeListener, which is
     * attached as both mouse and motion listener.
     */
    public TreeTable(ItemTableModel model) {
        super(model, new ColumnModel());
        setColumnSelectionAllowed(false);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        setTableHeader(null);
        setShowGrid(true);
        setFocusCycleRoot(true);
        setSurrendersFocusOnKeystroke(true);
        
        // Editing is stopped when focus moves out of the table.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        
        resizeListener = new ColumnResizeListener(this);
        addMouseListener(resizeListener);
        addMouseMotionListener(resizeListener);
        addMouseListener(new ToggleClickListener(this));
        // Renderer and editor are registered for Item.class, so they serve the columns whose class
        // the model reports as Item.
        setDefaultRenderer(Item.class, new ItemRenderer());
        setDefaultEditor(Item.class, new ValueEditor());
    }
    
    /**
     * Shows column 0 as the expansion mark of a group ("+" collapsed, "-" expanded), column 1 as
     * the item's name and column 2 as a leaf's value. A null value goes to the delegate as
     * ConfigStore.nullMarker, which shows it empty.
     */
    static final class ItemRenderer implements TableCellRenderer {
        
        private final CellRendererDelegate delegate = new CellRendererDelegate();
        
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Item item = (Item)value;
            Object shown = item.getName();
            if (column == 0) {
                shown = item.isGroup() == false ? "" : ((ItemGroup)item).isExpanded() ? "-" : "+";
            } else if (column == 2 && item.isGroup() == false) {
                shown = ((ConfigStore)item).getValue();
                if (shown == null)
                    shown = ConfigStore.nullMarker;
            }
            return delegate.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, column);
        }
    }
    
    /**
     * Edits a leaf's value as text. The committed text reaches the leaf through
     * ItemTableModel.setValueAt.
     */
    static final class ValueEditor extends DefaultCellEditor {
        
        public ValueEditor() {
            super(new JTextField());
        }
        
        /**
         * The text field is filled with the leaf's value rather than the Item the table passes in.
         */
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            return super.getTableCellEditorComponent(table, ((ConfigStore)value).getValue(), isSelected, row, column);
        }
    }
    
    /**
     * The cell is repainted once the editor is prepared, so its area is redrawn as editing starts.
     */
    public Component prepareEditor(TableCellEditor editor, int row, int column) {
        Component c = super.prepareEditor(editor, row, column);
        repaint(getCellRect(row, column, false));
        return c;
    }
    
/**
 * Container rows are drawn again after the normal painting, on top of their column 1 and 2 cells.
 */
protected void paintComponent(Graphics g) {
	super.paintComponent( g);
	paintRowComponents( g);
		
}

// Container rows are painted as one cell spanning the names and values columns.
private void paintRowComponents(Graphics g) {
    ItemTableModel model = (ItemTableModel)getModel();
    int rc = getRowCount();
    for (int i = 0; i < rc; ++i) {
        if (model.isContainerRow( i)) {
            Rectangle r = getCellRect( i, 1, false);
            r.add( getCellRect( i, 2, false));
            // Rows outside the clip are skipped, so a partial repaint only redraws the container
            // rows it touches.
            if (!g.hitClip( r.x, r.y, r.width, r.height)) {
                continue;
            }
            {
                TableCellRenderer r2 = getCellRenderer( i, 1);
                Object o = getValueAt( i, 1);
                // The row counts as selected when it is the selected row; focus is always passed
                // as false.
                int selrw = getSelectedRow();
                boolean s = (selrw == i);
                Component comp = r2.getTableCellRendererComponent( this, o, s, false, i, 1);
                paintComponentInCell( g, comp, r);
            }
        }
    }
}
/**
 * Paints comp into r by giving it r's bounds, moving the graphics origin to r's corner and
 * painting, then undoing the move and restoring the old bounds so the component is left as it was
 * for its next use.
 */
private void paintComponentInCell( Graphics g, Component comp, Rectangle r) { 
    Rectangle bounds = comp.getBounds();
    comp.setBounds( r);
    g.translate( r.x, r.y);
    comp.paint( g);
    g.translate( -r.x, -r.y);
    comp.setBounds( bounds);
}

/**
 * Keeps the row but forces the column: 0 for container rows, 2 otherwise. Nothing changes while
 * the pointer is on the resize border, so a press there starts a resize instead, and during
 * editing only the edited row can be chosen. The null check covers calls made while resizeListener
 * is still unassigned.
 */
public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
    if (resizeListener != null && resizeListener.isOnBorder())
        return;
    if (isEditing()) {
        if (getEditingRow() != rowIndex)
            return;
    }
    
    ItemTableModel model = (ItemTableModel)getModel();
    boolean cb = model.isContainerRow(rowIndex);
    super.changeSelection(rowIndex, cb ? 0 : 2, toggle, extend);
}

/**
 * Any key clears the resize border state, so changeSelection works again for keyboard moves.
 */
protected void processKeyEvent(KeyEvent e) {
    if (resizeListener != null && resizeListener.isOnBorder()) {
        resizeListener.setOnBorder(false);
    }
    super.processKeyEvent(e);
}

/**
 * Custom key bindings are put after the UI delegate installs its own, so they take over these keys
 * and are set again after a look-and-feel change.
 */
public void updateUI() {
    super.updateUI();
    installKeyboardActions();
}

/**
 * Left collapses and Right expands the selected group; Enter and Tab move to the next row and
 * Shift-Tab to the row above, wrapping at the ends. The four actions are static and shared by
 * every TreeTable, which works because each finds its table from the event source.
 */
protected void installKeyboardActions() {

    InputMap im = getInputMap();

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), collapseKey);

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), expandKey);

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), cycleDownKey);
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), cycleDownKey);
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK), cycleUpKey);

    ActionMap am = getActionMap();
    am.put(collapseKey, getCollapseAction());
    am.put(expandKey, getExpandAction());
    am.put(cycleDownKey, getCycleDownAction());
    am.put(cycleUpKey, getCycleUpAction());

}

/**
 * When forward is set the selection moves to the row above, otherwise to the row below; with wrap,
 * passing either end continues at the other end.
 */
static final class CycleSelectionAction extends AbstractAction {

    final boolean forward;
    final boolean wrap;

    public CycleSelectionAction(boolean forward) {
        this(forward, false);
    }

    public CycleSelectionAction(boolean forward, boolean wrap) {
        this.forward = forward;
        this.wrap = wrap;
    }

    /**
     * Events whose source is not a TreeTable are ignored.
     */
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (!(o instanceof TreeTable))
            return;
        TreeTable table = (TreeTable)o;
        moveSelection(table);
    }

    private void moveSelection(TreeTable table) {
        ItemTableModel model = (ItemTableModel)table.getModel();
        // With no selection rw is -1, so forward with wrap goes to the last row and backward goes
        // to row 0.
        int rw = table.getSelectedRow();
        // An empty table has no row to move to.
        if (model.getRowCount() == 0)
            return;
        if (forward) {
            int previousRow = rw - 1;
            if (previousRow < 0) {
                if (wrap == false)
                    return;
                previousRow = model.getRowCount() - 1;
            }
            boolean containerRow = model.isContainerRow(previousRow);
            table.changeSelection(previousRow, containerRow ? 0 : 2, false, false);
            return;
        }
        int nextRow = rw + 1;
        // Example: with 5 rows and row 4 selected, nextRow is 5, past the last index 4, so with
        // wrap it becomes 0.
        if (nextRow > model.getRowCount() - 1) {
            if (wrap == false)
                return;
            nextRow = 0;
        }
        boolean containerRow = model.isContainerRow(nextRow);
        table.changeSelection(nextRow, containerRow ? 0 : 2, false, false);
    }
}

/**
 * Sets the selected group's expansion to expand; no selection, a leaf row or a group already in
 * that state is left alone.
 */
static final class ToggleExpansionAction extends AbstractAction {

    final boolean expand;

    public ToggleExpansionAction(boolean expand) {
        this.expand = expand;
    }

    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (!(o instanceof TreeTable))
            return;
        TreeTable table = (TreeTable)o;
        toggleExpansion(table);
    }

    private void toggleExpansion(TreeTable table) {
        int selectedRow = table.getSelectedRow();
        if (selectedRow < 0)
            return;
        Item cat = (Item)table.getValueAt(selectedRow, 0);
        if (cat.isGroup() == false)
            return;

        ItemGroup prop = (ItemGroup)cat;
        if (prop.isExpanded() == expand)
            return;
        prop.setExpanded(expand);
        
        ((ItemTableModel)table.getModel()).fireTableStructureChanged();

        table.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
    }
}

/**
 * Fixed column model of exactly three columns, identified toggle, names and values at indexes 0 to
 * 2. Setters, moves and listener registration do nothing, no column is ever reported selected, and
 * adding or removing a column throws, so the layout cannot change.
 */
final static class ColumnModel implements TableColumnModel {
    final static Object toggleIdentifier = "toggle";
    final static Object namesIdentifier = "names";
    final static Object valuesIdentifier = "values";
    
    final TableColumn toggleColumn = new TableColumn(0);
    final TableColumn namesColumn;
    final TableColumn valuesColumn;
    /**
     * Returned by getSelectionModel; setSelectionModel ignores any replacement.
     */
    ListSelectionModel selectionModel;
    
    public ColumnModel() {
        toggleColumn.setIdentifier(toggleIdentifier);
        namesColumn = new TableColumn(1);
        namesColumn.setIdentifier(namesIdentifier);
        valuesColumn = new TableColumn(2);
        valuesColumn.setIdentifier(valuesIdentifier);
        selectionModel = new DefaultListSelectionModel();
    }
    
    public int getColumnCount() {
        return 3;
    }
    
    public int getColumnMargin() {
        return 1;
    }
    
    public void setColumnMargin(int i) {
    }
    
    public int getSelectedColumnCount() {
        return 0;
    }
    
    public int[] getSelectedColumns() {
        return new int[0];
    }
    
    public int getTotalColumnWidth() {
        return toggleColumn.getWidth() + namesColumn.getWidth() + valuesColumn.getWidth();
    }
    
    public boolean getColumnSelectionAllowed() {
        return false;
    }
    
    public void moveColumn(int i, int j) {
    }
    
    public void setColumnSelectionAllowed(boolean flag) {
    }
    
    /**
     * Identifiers compare by equals, so an equal string such as "names" also matches; anything
     * else, null included, throws.
     */
    public int getColumnIndex(Object o) {
        if (toggleIdentifier.equals(o))
            return 0;
        if (namesIdentifier.equals(o))
            return 1;
        if (valuesIdentifier.equals(o))
            return 2;
        throw new IllegalArgumentException("Invalid column identifier: " + o);
    }
    
    public Enumeration getColumns() {
        return new ColumnEnumeration(this);
    }
    
    public ListSelectionModel getSelectionModel() {
        return selectionModel;
    }
    
    /**
     * Walks the cumulative widths: with widths 20, 100 and 180, x 19 gives 0, x 119 gives 1, x 120
     * gives 2, and x 300 or any negative x gives -1.
     */
    public int getColumnIndexAtX(int xPos) {
        if (xPos < 0)
            return -1;
        int toggleWidth = toggleColumn.getWidth();
        if (xPos < toggleWidth)
            return 0;
        int namesWidth = namesColumn.getWidth();
        if (xPos < toggleWidth + namesWidth)
            return 1;
        int valuesWidth = valuesColumn.getWidth();
        if (xPos < toggleWidth + namesWidth + valuesWidth)
            return 2;
        return -1;
    }
    
    public void setSelectionModel(ListSelectionModel listselectionmodel) {
    }
    
    public void addColumnModelListener(TableColumnModelListener tablecolumnmodellistener) {
    }
    
    public void removeColumnModelListener(TableColumnModelListener tablecolumnmodellistener) {
    }
    
    public TableColumn getColumn(int columnIndex) {
        switch (columnIndex) {
        case 0:
            return toggleColumn;
        case 1:
            return namesColumn;
        case 2:
            return valuesColumn;
        default:
            throw new IllegalArgumentException("Invalid column index: " + columnIndex);
        }
    }
    
    public void addColumn(TableColumn tablecolumn) {
        throw new UnsupportedOperationException();
    }
    
    public void removeColumn(TableColumn tablecolumn) {
        throw new UnsupportedOperationException();
    }
}

/**
 * Lets the user drag the border between the names and values columns. Moving within resizeMargin
 * pixels left of that border sets onBorder and changes the pointer; a press there marks pressed,
 * each drag within limits stores dragX and resizes, and release ends the press. Editing turns the
 * border state off.
 */
static final class ColumnResizeListener extends MouseAdapter implements MouseMotionListener {

    private final TreeTable table;
    final TableColumn toggleColumn;
    final TableColumn namesColumn;
    final TableColumn valuesColumn;
    /**
     * True while the pointer is in the border zone; changeSelection and mousePressed read it.
     */
    private boolean onBorder;
    private boolean pressed;
    /**
     * Last accepted drag position in table coordinates, -1 until the first drag; resizeColumns
     * only repaints while it is negative.
     */
    private int dragX;
    /**
     * Time of the last press in milliseconds, read by releaseResize.
     */
    private long pressTime;

    public ColumnResizeListener(TreeTable table) {
        super();
        this.table = table;
        toggleColumn = table.getColumnModel().getColumn(0);
        namesColumn = table.getColumnModel().getColumn(1);
        valuesColumn = table.getColumnModel().getColumn(2);
        onBorder = false;
        pressed = false;
        dragX = -1;
    }

    /**
     * While a press is held the border state is kept, so a drag that leaves the table can go on.
     */
    public void mouseExited(MouseEvent e) {
        if (isPressed())
            return;
        setOnBorder(false);
    }

    public void mousePressed(MouseEvent e) {
        if (isOnBorder() == false)
            return;
        if (isNearBorder(e) == false)
            return;
        // A press on the border while editing ends the border state instead of starting a resize.
        if (table.isEditing()) {
            setOnBorder(false);
            return;
        }
        startPress();
    }

    public void mouseReleased(MouseEvent e) {
        if (isPressed() == false)
            return;
        releaseResize();
        setOnBorder(false);
    }

    /**
     * Drags count while on the border or while pressed. The maxima are capped at 100000 so adding
     * them to widths stays within int range. Example: toggle width 20, names and values minimum
     * 15, maxima above 100000 and table width 300 give lowerLimit max(35, -99700) = 35 and
     * upperLimit min(100020, 285) = 285, so only x from 35 to 285 is applied.
     */
    public void mouseDragged(MouseEvent e) {
        boolean c = isOnBorder();
        if (!c) {
            boolean s = isPressed();
            if (s == false)
                return;
        }
        int x = e.getPoint().x;
        int lowerLimit = Math.max(toggleColumn.getWidth() + namesColumn.getMinWidth(), table.getWidth() - Math.min(100000, valuesColumn.getMaxWidth()));
        int upperLimit = Math.min(toggleColumn.getWidth() + Math.min(100000, namesColumn.getMaxWidth()), table.getWidth() - valuesColumn.getMinWidth());
        if (x < lowerLimit)
            return;
        if (x > upperLimit)
            return;
        dragX = x;
        resizeColumns();
    }

    /**
     * Outside editing, the border state follows whether the pointer is in the border zone.
     */
    public void mouseMoved(MouseEvent e) {
        boolean b = table.isEditing();
        if (!b) {
            b = isNearBorder(e);
        } else {
            b = false;
        }
        setOnBorder(b);
    }

    public boolean isOnBorder() {
        return onBorder;
    }

    /**
     * Changes the pointer only when the state actually flips, switching between two predefined
     * cursors.
     */
    public void setOnBorder(boolean flag) {
        if (onBorder == flag)
            return;
        onBorder = flag;
        if (onBorder) {
            table.setCursor(Cursor.getPredefinedCursor(11));
        } else {
            table.setCursor(Cursor.getPredefinedCursor(0));
        }
    }

    public boolean isPressed() {
        return pressed;
    }

    /**
     * Ends a press without applying dragX again; widths already set by earlier drags stay.
     */
    public void cancelResize() {
        pressed = false;
        setOnBorder(false);
        table.repaint();
    }

    private void startPress() {
        pressed = true;
        pressTime = System.currentTimeMillis();
    }

    /**
     * A release within 400 ms of the press applies dragX once more; a longer hold goes through
     * cancelResize instead. Either way pressed ends false.
     */
    private void releaseResize() {
        pressed = false;
        long t = System.currentTimeMillis() - pressTime;
        long lim = 400;
        if (t < lim) {
            resizeColumns();
        } else {
            cancelResize();
        }
    }

    private boolean isNearBorder(MouseEvent e) {
        boolean b = isNearBorderX(e.getPoint().x);
        return b;
    }

    // True when x lies within resizeMargin pixels left of the names/values border.
    private boolean isNearBorderX(int x) {
        int distance = toggleColumn.getWidth() + namesColumn.getWidth();
        if (x <= distance - resizeMargin) {
            return false;
        }
        if (x < distance) {
            return true;
        }
        return false;
    }

    /**
     * Gives names the space from the toggle column's right edge to dragX and values the rest of
     * the table width, setting both width and preferred width inside the tree lock. Example: dragX
     * 120, toggle width 20 and table width 300 give names 100 and values 180. Positions outside 0
     * to the table width only repaint.
     */
    private void resizeColumns() {
        if (dragX < 0) {
            table.repaint();
            return;
        }
        if (dragX > table.getWidth()) {
            table.repaint();
            return;
        }
        int nw = dragX - toggleColumn.getWidth();
        int vw = table.getWidth() - dragX;
        synchronized (table.getTreeLock()) {
            namesColumn.setWidth(nw);
            namesColumn.setPreferredWidth(nw);
            valuesColumn.setWidth(vw);
            valuesColumn.setPreferredWidth(vw);
        }
        table.repaint();
    }
}

/**
 * Tooltips for this table come from a TableToolTip bound to this table.
 */
public JToolTip createToolTip() {
        JToolTip tip = new TableToolTip();
        tip.setComponent(this);
        return tip;
}

/**
 * Shared by all TreeTable instances and built on first use by the getters below.
 */
protected static Action collapseAction;
protected static Action expandAction;
protected static Action cycleUpAction;
protected static Action cycleDownAction;

protected static final String collapseKey = "collapse";
protected static final String expandKey = "expand";
protected static final String cycleUpKey = "cycleUp";
protected static final String cycleDownKey = "cycleDown";

/**
 * Kept so changeSelection and processKeyEvent can read the border state.
 */
private final ColumnResizeListener resizeListener;

/**
 * Width in pixels of the zone left of the names/values border where a press can start a resize.
 */
private static final int resizeMargin = 6;

private static Action getCollapseAction() {
    if (collapseAction == null)
        collapseAction = new ToggleExpansionAction(false);
    return collapseAction;
}

/**
 * Enter and Tab: moves to the next row, wrapping from the last row to the first.
 */
private static Action getCycleDownAction() {
    if (cycleDownAction == null)
        cycleDownAction = new CycleSelectionAction(false, true);
    return cycleDownAction;
}

private static Action getExpandAction() {
    if (expandAction == null)
        expandAction = new ToggleExpansionAction(true);
    return expandAction;
}

/**
 * Shift-Tab: moves to the row above, wrapping from the first row to the last.
 */
private static Action getCycleUpAction() {
    if (cycleUpAction == null)
        cycleUpAction = new CycleSelectionAction(true, true);
    return cycleUpAction;
}
}
