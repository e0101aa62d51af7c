// Stand-in for the host IDE's user data helpers; holds only what this project calls.
package com.intellij.openapi.util

/** Returns the value under [key], creating and storing it first when absent. */
fun <T : Any> UserDataHolder.getOrCreateUserData(key: Key<T>, producer: () -> T): T {
  synchronized(this) {
    getUserData(key)?.let { return it }
    return producer().also { putUserData(key, it) }
  }
}
