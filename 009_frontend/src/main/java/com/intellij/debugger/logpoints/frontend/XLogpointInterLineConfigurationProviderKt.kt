package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.util.Key

/**
 * Client property under which each gutter keeps its shared animator.
 */
internal val ANIMATOR_KEY: Key<InterLineShiftAnimationImpl?> = Key.create<InterLineShiftAnimationImpl?>("logpoint.interline.animator")
