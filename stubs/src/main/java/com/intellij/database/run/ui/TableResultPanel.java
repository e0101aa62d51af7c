// Stand-in for the host IDE's data grid panel; holds only what this project calls.
package com.intellij.database.run.ui;

import com.intellij.database.datagrid.DataGrid;
import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.GridDataHookUp;
import com.intellij.database.datagrid.GridLoader;
import com.intellij.database.datagrid.GridModel;
import com.intellij.database.datagrid.GridPagingModel;
import com.intellij.database.datagrid.GridRequestSource;
import com.intellij.database.datagrid.GridRow;
import com.intellij.database.datagrid.ModelIndexSet;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.RowSorterEvent;
import javax.swing.table.AbstractTableModel;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A table of the hook-up's mutation model with a pager above it: first, previous, next and
 * last page through the hook-up's loader.
 */
public class TableResultPanel implements DataGrid, Disposable {
  private final Project project;
  private final GridDataHookUp<GridRow, GridColumn> hookUp;
  private final JTable table;
  private final JPanel component = new JPanel(new BorderLayout());
  private final List<ActiveGridListener> gridListeners = new CopyOnWriteArrayList<>();

  public TableResultPanel(Project project, GridDataHookUp<GridRow, GridColumn> hookUp) {
    this.project = project;
    this.hookUp = hookUp;
    GridModel<GridRow, GridColumn> model = hookUp.getMutationModel();
    AbstractTableModel tableModel = new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return model.getRows().size();
      }

      @Override
      public int getColumnCount() {
        return model.getColumns().size();
      }

      @Override
      public String getColumnName(int column) {
        return model.getColumns().get(column).getName();
      }

      @Override
      public Object getValueAt(int row, int column) {
        return model.getRows().get(row).getValue(column);
      }
    };
    table = new JTable(tableModel);
    table.setCellSelectionEnabled(true);
    table.setAutoCreateRowSorter(true);
    table.getRowSorter().addRowSorterListener(e -> {
      if (e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED) {
        for (ActiveGridListener listener : gridListeners) listener.onColumnSortingToggled(this);
      }
    });
    model.addListener(tableModel::fireTableStructureChanged);

    GridPagingModel<GridRow, GridColumn> pageModel = hookUp.getPageModel();
    JLabel pageLabel = new JLabel();
    model.addListener(() -> pageLabel.setText(pageModel.getPageStart() + "-" + pageModel.getPageEnd() + " of " + pageModel.getTotalRowCount()));
    JPanel pager = new JPanel(new FlowLayout(FlowLayout.LEFT));
    GridLoader loader = hookUp.getLoader();
    pager.add(button("|<", loader::loadFirstPage));
    pager.add(button("<", loader::loadPreviousPage));
    pager.add(button(">", loader::loadNextPage));
    pager.add(button(">|", loader::loadLastPage));
    pager.add(pageLabel);
    component.add(pager, BorderLayout.NORTH);
    component.add(new JScrollPane(table), BorderLayout.CENTER);
  }

  private static JButton button(String text, Consumer<GridRequestSource> load) {
    JButton button = new JButton(text);
    button.addActionListener(e -> load.accept(new GridRequestSource()));
    return button;
  }

  public JComponent getComponent() {
    return component;
  }

  public JTable getTable() {
    return table;
  }

  @Override
  public Project getProject() {
    return project;
  }

  @Override
  public GridDataHookUp<GridRow, GridColumn> getDataHookup() {
    return hookUp;
  }

  @Override
  public SelectionModel getSelectionModel() {
    return new SelectionModel() {
      @Override
      public ModelIndexSet<GridRow> getSelectedRows() {
        int[] rows = table.getSelectedRows();
        for (int i = 0; i < rows.length; i++) rows[i] = table.convertRowIndexToModel(rows[i]);
        return ModelIndexSet.forRows(rows);
      }

      @Override
      public ModelIndexSet<GridColumn> getSelectedColumns() {
        int[] columns = table.getSelectedColumns();
        for (int i = 0; i < columns.length; i++) columns[i] = table.convertColumnIndexToModel(columns[i]);
        return ModelIndexSet.forColumns(columns);
      }
    };
  }

  @Override
  public void addActiveGridListener(ActiveGridListener listener) {
    gridListeners.add(listener);
  }

  @Override
  public void addSelectionListener(Runnable listener) {
    table.getSelectionModel().addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting()) listener.run();
    });
    table.getColumnModel().getSelectionModel().addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting()) listener.run();
    });
  }

  /**
   * Disposing does nothing in this stub: the table, the pager and the listeners added in the
   * constructor stay in place, whereas the IDE's panel releases its components and listeners on
   * dispose.
   */
  @Override
  public void dispose() {
  }
}
