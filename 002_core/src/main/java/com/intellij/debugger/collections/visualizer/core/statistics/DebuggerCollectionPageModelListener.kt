/*
 * Reports page-size changes of one multi-page grid model as usage events, using the project and
 * model given at construction and the size read from the model when the change fires.
 */
package com.intellij.debugger.collections.visualizer.core.statistics

import com.intellij.database.datagrid.MultiPageModel
import com.intellij.openapi.project.Project

class DebuggerCollectionPageModelListener(private val project: Project,
                                          private val pageModel: MultiPageModel<*, *>) : MultiPageModel.PageModelListener {

    /**
     * Page start changes log nothing; only size changes produce an event.
     */
    override fun pageStartChanged() {

    }

    override fun pageSizeChanged() {
        DebuggerCollectionPanelStatisticsCollector.logChangePageSize(project, pageModel.pageSize)
    }
}
