// Stand-in for the host IDE's logger functions; holds only what this project calls.
package com.intellij.openapi.diagnostic

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
