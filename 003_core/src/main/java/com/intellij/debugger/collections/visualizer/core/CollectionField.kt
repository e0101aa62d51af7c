/*
 * Serializable pairing of a column description with that column's value as a string.
 */
package com.intellij.debugger.collections.visualizer.core

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
@Serializable
data class CollectionField(val column: ColumnInfo, val columnValue: String)
