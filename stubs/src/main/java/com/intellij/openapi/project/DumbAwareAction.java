// Stand-in for the host IDE's dumb-aware action; holds only what this project calls.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;

public abstract class DumbAwareAction extends AnAction implements DumbAware {
}
