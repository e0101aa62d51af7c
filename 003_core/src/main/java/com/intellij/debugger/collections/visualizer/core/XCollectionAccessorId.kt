/*
 * Serializable numeric id that the viewer API calls use to name a collection accessor.
 */
package com.intellij.debugger.collections.visualizer.core

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@Serializable
data class XCollectionAccessorId(val id: Long)
