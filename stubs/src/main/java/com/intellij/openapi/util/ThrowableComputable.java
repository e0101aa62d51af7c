// Stand-in for the host IDE's throwing computation; holds only what this project calls.
package com.intellij.openapi.util;

public interface ThrowableComputable<T, E extends Throwable> {
  T compute() throws E;
}
