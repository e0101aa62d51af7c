package com.intellij.debugger.collections.visualizer.core

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * What the grid needs before the first page: the number of elements.
 */
@ApiStatus.Internal
@Serializable
data class XCollectionMetadata(val size: Long)
