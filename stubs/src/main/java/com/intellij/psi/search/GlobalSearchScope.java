// Stand-in for the host IDE's search scope; holds only what this project calls.
package com.intellij.psi.search;

public abstract class GlobalSearchScope {
}
