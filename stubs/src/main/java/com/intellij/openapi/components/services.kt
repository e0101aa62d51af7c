// Stand-in for the host IDE's service lookup; holds only what this project calls.
package com.intellij.openapi.components

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
