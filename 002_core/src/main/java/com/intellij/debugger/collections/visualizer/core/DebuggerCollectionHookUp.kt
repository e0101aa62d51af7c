/*
 * Connects a debugger collection to the data grid. The hook-up owns the data, mutation and page
 * models, and hands the page model and a shared storage updater to a loader that reads elements
 * through the collection accessor. The updater is built at construction, so the data and mutation
 * models are created then. The page model and loader stay lazy until first requested. init forces
 * the loader into existence and calls its own init.
 */
package com.intellij.debugger.collections.visualizer.core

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
import com.intellij.debugger.collections.visualizer.core.statistics.DebuggerCollectionPageModelListener
import com.intellij.debugger.collections.visualizer.core.backend.XCollectionAccessor
import com.intellij.debugger.collections.visualizer.core.frontend.RemoteCollectionAccessor
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * The primary form takes any accessor directly; the secondary constructor below wraps a remote
 * accessor id and its initial metadata.
 */
internal class DebuggerCollectionHookUp(
  project: Project,
  private val modelAccessor: XCollectionAccessor,
  private val scope: CoroutineScope,
  loadingTracker: DebuggerCollectionGridLoaderTracker,
) : GridDataHookUpBase<GridRow, GridColumn>(project) {

  /**
   * The frontend form: the collection stays in the backend and is read through the RPC API.
   */
  constructor(
    project: Project,
    accessorId: XCollectionAccessorId,
    initialData: XCollectionMetadata,
    scope: CoroutineScope,
    loadingTracker: DebuggerCollectionGridLoaderTracker,
  ) : this(project, RemoteCollectionAccessor(accessorId, initialData), scope, loadingTracker)

  private val myMutationModel: GridMutationModel by lazy { GridMutationModel(this) }
  /**
   * Cell values are compared with the grid editor helper's equality function, passed as a function
   * reference.
   */
  private val myDataModel: DataGridListModel by lazy { DataGridListModel(GridCellEditorHelper::areValuesEqual) }
  private val myPageModel: MultiPageModel<GridRow, GridColumn> by lazy {
    // dataModel resolves through getDataModel to myDataModel, so the page model views the same
    // list that the updater writes into.
    MultiPageModelImpl(dataModel, null).apply {
      pageSize = 100
      // The listener is registered only once, when the lazy page model is first built, and
      // receives that page model itself.
      addPageModelListener(DebuggerCollectionPageModelListener(project, this))
    }
  }

  /**
   * Built eagerly, so construction forces the lazy data and mutation models.
   */
  private val updater = GridStorageAndModelUpdater(myDataModel, myMutationModel, null)

  /**
   * Lazy, so the loader is created only on init or the first getLoader call, and then gets this
   * hook-up, the page model, the shared updater, the accessor, the scope and the tracker.
   */
  private val myLoader by lazy {
    DebuggerCollectionGridLoader(this, myPageModel, updater, modelAccessor, scope, loadingTracker)
  }

  fun init() {
    myLoader.init()
  }

  override fun getPageModel(): GridPagingModel<GridRow, GridColumn> {
    return myPageModel
  }

  override fun getLoader(): GridLoader {
    return myLoader
  }

  override fun getMutationModel(): GridModel<GridRow, GridColumn> {
    return myMutationModel
  }

  override fun getDataModel(): GridModel<GridRow, GridColumn> {
    return myDataModel
  }
}
