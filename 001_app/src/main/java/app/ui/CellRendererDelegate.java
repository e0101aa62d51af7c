/*
 * Lets one object act as both a list and a table cell renderer by forwarding each cell to a
 * replaceable renderer, starting from Swing's defaults. A cell whose value is the
 * ConfigStore.nullMarker sentinel goes to the default renderer with null instead, so a custom
 * renderer never sees the marker. A ToolContext set here is passed on to the held renderers that
 * are ContextAware.
 */
package app.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import app.ui.ContextSupport.ContextAware;

final class CellRendererDelegate implements ListCellRenderer, TableCellRenderer, ContextAware {

    private ListCellRenderer listRenderer;
    private TableCellRenderer tableRenderer;
    /**
     * Kept apart from listRenderer so marker cells and a null argument to setListRenderer can fall
     * back to it.
     */
    private final ListCellRenderer defaultListRenderer = new DefaultListCellRenderer ();
    private final TableCellRenderer defaultTableRenderer;
    private ToolContext context;
    
    public CellRendererDelegate (){
        listRenderer = defaultListRenderer;
        defaultTableRenderer = new DefaultTableCellRenderer ();
        tableRenderer = defaultTableRenderer;
    }
    
    public ListCellRenderer getListRenderer (){
        return listRenderer;
    }
    
    public void setListRenderer (ListCellRenderer listRenderer){
        // A null argument restores the default, so listRenderer stays non-null.
        if (listRenderer == null)
            listRenderer = defaultListRenderer;
        this.listRenderer = listRenderer;
    }

    public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
        // Identity comparison, so only the marker object itself is caught; the default renderer is
        // handed null in its place.
        if (value == ConfigStore.nullMarker)
            return defaultListRenderer.getListCellRendererComponent (list, null, index, isSelected, cellHasFocus);
        return listRenderer.getListCellRendererComponent (list, value, index, isSelected, cellHasFocus);
    }
    
    public TableCellRenderer getTableRenderer (){
        return tableRenderer;
    }
    
    public void setTableRenderer (TableCellRenderer tableRenderer){
        this.tableRenderer = tableRenderer;
    }

    public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
        // Same marker handling as for lists, using the default table renderer.
        if (value == ConfigStore.nullMarker)
            return defaultTableRenderer.getTableCellRendererComponent (table, null, isSelected, hasFocus, row, column);
        return tableRenderer.getTableCellRendererComponent (table, value, isSelected, hasFocus, row, column);
    }

    /**
     * A renderer installed through a setter after this call is not given the context until
     * setContext runs again.
     */
    public void setContext (ToolContext context) {
        this.context = context;
        if (defaultTableRenderer instanceof ContextAware)
            ((ContextAware) defaultTableRenderer).setContext (context);
        if (tableRenderer instanceof ContextAware)
            ((ContextAware) tableRenderer).setContext (context);
        if (defaultListRenderer instanceof ContextAware)
            ((ContextAware) defaultListRenderer).setContext (context);
        if (listRenderer instanceof ContextAware)
            ((ContextAware) listRenderer).setContext (context);
    }

    public ToolContext getContext() {
        return context;
    }
}
