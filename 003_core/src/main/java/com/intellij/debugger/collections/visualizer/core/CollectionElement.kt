/*
 * Serializable record pairing a collection element's global index with its per-column field
 * values.
 */
package com.intellij.debugger.collections.visualizer.core

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
@Serializable
data class CollectionElement(val globalIndex: Int, val fields: List<CollectionField>)
