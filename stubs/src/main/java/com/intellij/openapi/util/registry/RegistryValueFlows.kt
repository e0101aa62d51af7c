// Stand-in for the host IDE's registry value flows; holds only what this project calls.
package com.intellij.openapi.util.registry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

fun booleanFlow(values: StateFlow<String?>): Flow<Boolean> =
  values.map { it?.trim().toBoolean() }.distinctUntilChanged()
