// Stand-in for the host IDE's code style settings; holds only what this project calls.
package com.intellij.psi.codeStyle;

public class CodeStyleSettings {
  public boolean GENERATE_FINAL_PARAMETERS = false;
  public String FIELD_NAME_PREFIX = "";
  public String FIELD_NAME_SUFFIX = "";
  public String STATIC_FIELD_NAME_PREFIX = "";
  public String STATIC_FIELD_NAME_SUFFIX = "";
  public String PARAMETER_NAME_PREFIX = "";
  public String PARAMETER_NAME_SUFFIX = "";
}
