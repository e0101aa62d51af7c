// Stand-in for the host IDE's project; holds only what this project calls.
package com.intellij.openapi.project;

public interface Project {
}
