// Stand-in for the host IDE's dumb-aware marker; holds only what this project calls.
package com.intellij.openapi.project;

public interface DumbAware {
}
