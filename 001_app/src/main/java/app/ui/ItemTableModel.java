package app.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

/**
 * A <code>TableModel</code> that flattens a tree of
 * <code>Item</code>s onto table rows: every top-level item
 * of the root takes a row, followed by the children of
 * each expanded <code>ItemGroup</code>.
 */
final class ItemTableModel extends AbstractTableModel {
  /**
   * Returns a new model rendered from the indicated
   * Item root. The model will listen to changes in that model.
   * @throws IllegalArgumentException if root is <code>null</code>
   */
  public ItemTableModel(ItemRoot r) {
    if (r == null)
      throw new IllegalArgumentException("Invalid root: "+r); 
      
    this.root = r;
    // One listener instance is shared for the model's lifetime, so setRoot can detach exactly the
    // object attached here.
    root.addItemChangeListener(changeListener);
  }
  
  /**
   * Sets the root model. The model listens to changes in the new
   * root.
   * @throws IllegalArgumentException if root is <code>null</code>
   */
  public void setRoot(ItemRoot r) {
    if (r == null)
      throw new IllegalArgumentException("Invalid root: "+r); 
        
    // detach listener from old root
    this.root.removeItemChangeListener(changeListener);
    this.root = r;
    // add listener to new root
    this.root.addItemChangeListener(changeListener);
    
    // The whole table is redrawn because the new root can have any number of rows, so row-level
    // events cannot describe the change.
    fireTableDataChanged();
  }
  
  /**
   * Returns the column count, which is three.
   */
  public int getColumnCount() {
    return 3;
  }
  
  /**
   * Returns the row count: the top-level items of the root
   * plus the children of every expanded group.
   */
  public int getRowCount() {
    // Each top-level item counts once, and an expanded group also adds its children. For example,
    // an expanded group with 2 children followed by one leaf gives 1 + 2 + 1 = 4 rows.
    int rows = 0;
    for (Iterator it = root.iterator(); it.hasNext();) {
      rows++;
      Item item = (Item) it.next();
      if (item.isGroup()) {
        ItemGroup ig = (ItemGroup) item;
        if (ig.isExpanded()) {
          rows += ig.getChildCount();
        }
      }
    }
    return rows;
  }
  
  /**
   * Returns the item shown in the indicated row, whatever
   * the column, or <code>null</code> if there is no such row.
   */
  public Object getValueAt(int r, int c) {
    // The walk order must match getRowCount and rowIndexOf: a group's row comes first, then its
    // children if the group is expanded. Otherwise row indexes drift apart.
    int cur = 0;
    for (Iterator it = root.iterator(); it.hasNext();) {
      Item item = (Item) it.next();
      if (cur == r) {
        return item;
      }

      cur++;
      if (item.isGroup()) {
        ItemGroup ig = (ItemGroup) item;
        if (!ig.isExpanded()) {
          continue;
        }
        
        int divCur = 0;
        for (Iterator itl = ig.iterator(); itl.hasNext();) {
          ConfigStore leaf = (ConfigStore) itl.next();
          // Children take rows cur, cur+1 and so on. With the group at row 0, its first child is
          // row 1.
          if (cur+divCur == r) {
            return leaf;
          }
          else {
            divCur++;
          }
        }
        // Skips past all the children. By this point cur already points just after the group's own
        // row.
        cur += ig.getChildCount();
      }
    }
    
    // Reached when r is negative or past the last row.
    return null;
  }
  
  /**
   * Attempts to set a value on the accompanying item. Column 0
   * sets the expanded state of a group, column 2 sets the value
   * of a leaf.
   */
  public void setValueAt(Object value, int r, int c) {
    // The column does not change which item is returned; it only picks the action below.
    Item item = (Item) getValueAt(r, c);
    switch (c) {
      case 0: {
        // Column 0 expects this row to hold a group and value to be a Boolean; any other type
        // throws ClassCastException.
        ItemGroup g = (ItemGroup) item;
        boolean m = g.isExpanded();
        boolean b = ((Boolean) value).booleanValue();
        if (m != b) {
          g.setExpanded(b);
          // need to refresh whole table
          fireTableDataChanged();
        }
      }
      break;

      case 2: {
        ConfigStore l = (ConfigStore) item;
        l.setValue(value);        
      }
      break;
        
      default:
        // no op. for the other columns
    }
  }
  
  /**
   * Only column 2 can be edited, and only for items that are
   * not groups and report themselves as editable.
   */
  public boolean isCellEditable(int r, int c) {
    switch (c) {
      case 0:
        return false;
      
      case 2: {
        // The column is ignored by getValueAt, so 0 is used only to fetch the row's item.
        Item item = (Item) getValueAt(r, 0);
        // groups are never edited in place
        return item.isGroup() ? false : item.isEditable(); 
      }
      
      default:
        return false;
    }
  }
  
  /**
   * Returns <code>Item</code> class
   */
  public Class getColumnClass(int c) {
    return Item.class;
  }
  
  /**
   * Returns <code>true</code> if the indicated row represents
   * a <code>ItemGroup</code> instance.
   */
  boolean isContainerRow(int r) {
    Item item = (Item) getValueAt(r, 0);
    return item.isGroup();
  }
  
  /**
   * Returns the root used by the model.
   */
  ItemRoot getRoot() {
    return root;
  }
  
  /**
   * Custom listener to items managed by table.
   * Provides response to changes in the root model.
   */
  private final class ItemChangeListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent e) {
      Object src = e.getSource(); 
      if (!(src instanceof Item)) {
        return;
      }
      
      // Events from items that have no row, such as children of a collapsed group, are dropped.
      int index = rowIndexOf(src);
      if (index <= -1) {
        return;
      }
      
      // The root refreshes before the row event, so the redraw sees the updated state.
      root.refresh();
      fireTableRowsUpdated(index, index);
    }
    
    private int rowIndexOf(Object src) {
      int cur = 0;
      for (Iterator it = root.iterator(); it.hasNext();) {
        Item item = (Item) it.next();
        if (item == src) {
          return cur;
        }
      
        cur++;
        if (item.isGroup()) {
          ItemGroup ig = (ItemGroup) item;
          if (!ig.isExpanded()) {
            continue;
          }
        
          int divCur = 0;
          for (Iterator itl = ig.iterator(); itl.hasNext();) {
            ConfigStore leaf = (ConfigStore) itl.next();
            if (leaf == src) {
              return cur + divCur;
            }
            else {
              divCur++;
            }
          }

          cur += ig.getChildCount();
        }
      }
    
      return -1;
    }
  }
  /**
   * Created once and kept final so that removeItemChangeListener on the old root gets the same
   * instance that was added to it.
   */
  private final PropertyChangeListener changeListener = new ItemChangeListener();
  private ItemRoot root;
}
