/*
 * Checks a tree table over grouped items. Groups show as rows that expand and collapse, and leaves
 * are shown and edited in a values column. Selection picks the column by the kind of row, and
 * keyboard actions cycle the selection around the rows. The columns are the toggle mark, the name
 * and the value.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import org.junit.jupiter.api.Test;

class TreeTableTest {

    @Test
    void groupsExpandCollapseAndLeavesAreEdited() {
        ItemGroup group = new ItemGroup("G");
        group.add(new ConfigStore("a", "1"));
        ConfigStore b = group.add(new ConfigStore("b", "2"));
        ItemRoot root = new ItemRoot();
        root.add(group);
        root.add(new ConfigStore("c", "3"));
        ItemTableModel model = new ItemTableModel(root);
        TreeTable t = new TreeTable(model);
        t.setSize(300, 200);
        t.doLayout();
        // Collapsed, only the two top-level rows show: group G and leaf c.
        assertEquals(2, t.getRowCount());

        // a press in the toggle column expands the group and keeps its row selected
        int y = t.getRowHeight() / 2;
        t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, 0, 5, y, 1, false));
        // Expanded, the rows are G, a, b, c; row 2, column 1 holds the item b itself.
        assertEquals(4, t.getRowCount());
        assertEquals(0, t.getSelectedRow());
        assertSame(b, t.getValueAt(2, 1));
        // a press in the toggle column below the last row changes nothing
        t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 10 * t.getRowHeight(), 1, false));
        assertEquals(4, t.getRowCount());
        assertEquals(0, t.getSelectedRow());

        // Collapse and expand act on the selected row 0, the group.
        t.getActionMap().get("collapse").actionPerformed(new ActionEvent(t, 0, ""));
        assertEquals(2, t.getRowCount());
        t.getActionMap().get("expand").actionPerformed(new ActionEvent(t, 0, ""));
        assertEquals(4, t.getRowCount());

        // leaves select the values column, groups the toggle column; cycling wraps
        t.changeSelection(3, 1, false, false);
        assertEquals(2, t.getSelectedColumn());
        t.getActionMap().get("cycleDown").actionPerformed(new ActionEvent(t, 0, ""));
        // From the last row, cycling down wraps to row 0; that row is a group, so column 0 is
        // selected.
        assertEquals(0, t.getSelectedRow());
        assertEquals(0, t.getSelectedColumn());
        t.getActionMap().get("cycleUp").actionPerformed(new ActionEvent(t, 0, ""));
        assertEquals(3, t.getSelectedRow());

        // Only leaf rows take edits in the values column, and row 0 is the group.
        assertFalse(model.isCellEditable(0, 2));
        assertTrue(model.isCellEditable(2, 2));
        final List events = new ArrayList();
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                events.add(e);
            }
        });
        // the columns show the mark, the name and the value; Enter in the value's editor commits
        assertEquals("-", ((JLabel) t.prepareRenderer(t.getCellRenderer(0, 0), 0, 0)).getText());
        assertEquals("b", ((JLabel) t.prepareRenderer(t.getCellRenderer(2, 1), 2, 1)).getText());
        assertEquals("2", ((JLabel) t.prepareRenderer(t.getCellRenderer(2, 2), 2, 2)).getText());
        assertTrue(t.editCellAt(2, 2));
        JTextField field = (JTextField) t.getEditorComponent();
        assertEquals("2", field.getText());
        field.setText("x");
        // Posting the field's action plays the part of Enter: editing stops, b takes x, and the
        // model reports an UPDATE for row 2.
        field.postActionEvent();
        assertFalse(t.isEditing());
        assertEquals("x", b.getValue());
        TableModelEvent e = (TableModelEvent) events.get(0);
        assertEquals(TableModelEvent.UPDATE, e.getType());
        assertEquals(2, e.getFirstRow());
        // Disabling the item makes its value cell read-only.
        b.setEnabled(false);
        assertFalse(model.isCellEditable(2, 2));

        BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        // Painting only has to finish without throwing.
        t.paint(g);
        g.dispose();
    }

    @Test
    void cyclingAnEmptyTableSelectsNothing() {
        // With no rows, both cycle actions must do nothing and leave the selection empty.
        TreeTable t = new TreeTable(new ItemTableModel(new ItemRoot()));
        t.getActionMap().get("cycleDown").actionPerformed(new ActionEvent(t, 0, ""));
        t.getActionMap().get("cycleUp").actionPerformed(new ActionEvent(t, 0, ""));
        assertEquals(-1, t.getSelectedRow());
    }
}
