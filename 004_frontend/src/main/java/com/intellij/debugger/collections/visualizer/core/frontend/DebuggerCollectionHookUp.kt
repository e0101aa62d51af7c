package com.intellij.debugger.collections.visualizer.core.frontend

import com.intellij.database.datagrid.DataGridListModel
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridDataHookUpBase
import com.intellij.database.datagrid.GridLoader
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridPagingModel
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.MultiPageModel
import com.intellij.database.datagrid.MultiPageModelImpl
import com.intellij.database.run.ui.grid.GridMutationModel
import com.intellij.database.run.ui.grid.GridStorageAndModelUpdater
import com.intellij.database.run.ui.grid.editors.GridCellEditorHelper
import com.intellij.debugger.collections.visualizer.core.XCollectionAccessorId
import com.intellij.debugger.collections.visualizer.core.XCollectionMetadata
import com.intellij.debugger.collections.visualizer.core.frontend.statistics.DebuggerCollectionPageModelListener
import com.intellij.openapi.project.Project

import kotlinx.coroutines.CoroutineScope

class DebuggerCollectionHookUp(
  project: Project,
  private val accessorId: XCollectionAccessorId,
  private val initialData: XCollectionMetadata,
  private val scope: CoroutineScope,
  loadingTracker: DebuggerCollectionGridLoaderTracker,
) : GridDataHookUpBase<GridRow, GridColumn>(project) {
  private val myMutationModel: GridMutationModel by lazy { GridMutationModel(this) }
  private val myDataModel: DataGridListModel by lazy { DataGridListModel(GridCellEditorHelper::areValuesEqual) }
  private val myPageModel: MultiPageModel<GridRow, GridColumn> by lazy {
    // Pages are built over the same list model that the updater fills, 100 rows per page.
    MultiPageModelImpl<GridRow, GridColumn>(dataModel, null).apply {
      pageSize = 100
      addPageModelListener(DebuggerCollectionPageModelListener(project, this))
    }
  }
  /**
   * Initialised eagerly in the constructor through the dataModel and mutationModel getters. It
   * must stay below the lazy declarations of myDataModel and myMutationModel, whose delegates are
   * only assigned in declaration order. The casts hold because those getters return exactly these
   * types.
   */
  private val updater: GridStorageAndModelUpdater =
    GridStorageAndModelUpdater(dataModel as DataGridListModel, mutationModel as GridMutationModel, null)
  /**
   * Built on first access, from init() or getLoader(). Construction alone loads nothing.
   */
  private val myLoader: DebuggerCollectionGridLoader by lazy {
    DebuggerCollectionGridLoader(this, myPageModel, updater, accessorId, initialData, scope, loadingTracker)
  }

  fun init() {
    myLoader.init()
  }
  override fun getPageModel(): GridPagingModel<GridRow, GridColumn> = myPageModel

  override fun getLoader(): GridLoader = myLoader

  override fun getMutationModel(): GridModel<GridRow, GridColumn> = myMutationModel

  override fun getDataModel(): GridModel<GridRow, GridColumn> = myDataModel
}
