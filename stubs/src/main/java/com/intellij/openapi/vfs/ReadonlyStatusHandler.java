// Stand-in for the host IDE's read-only status handler; holds only what this project calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.project.Project;

public class ReadonlyStatusHandler {
  public static ReadonlyStatusHandler getInstance(Project project) {
    return new ReadonlyStatusHandler();
  }

  /** Nothing here can make a file writable: the status tells whether one stays read-only. */
  public OperationStatus ensureFilesWritable(VirtualFile... files) {
    final OperationStatus status = new OperationStatus();
    for (VirtualFile file : files) status.readonly |= file != null && !file.isWritable();
    return status;
  }

  public static class OperationStatus {
    private boolean readonly;

    public boolean hasReadonlyFiles() {
      return readonly;
    }
  }
}
