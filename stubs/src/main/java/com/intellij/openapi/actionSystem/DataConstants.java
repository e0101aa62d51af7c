// Stand-in for the host IDE's data context ids; holds only what this project calls.
package com.intellij.openapi.actionSystem;

public interface DataConstants {
  String PROJECT = "project";
  String PSI_FILE = "psi.File";
}
