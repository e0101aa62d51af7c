/*
 * Reports every column-sort toggle on an active data grid as a sort-column usage event for that
 * grid's project.
 */
package com.intellij.debugger.collections.visualizer.core.statistics

import com.intellij.database.datagrid.DataGrid

class DebuggerCollectionHookUpListener : DataGrid.ActiveGridListener {

    override fun onColumnSortingToggled(grid: DataGrid) {
        DebuggerCollectionPanelStatisticsCollector.logSortColumn(grid.project)
    }
}
