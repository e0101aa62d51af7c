/*
 * Serializable column description holding the column's name and its type's name.
 */
package com.intellij.debugger.collections.visualizer.core

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
@Serializable
data class ColumnInfo(val name: String, val typeName: String)
