// Stand-in for the host IDE's log attachment; holds only what this project calls.
package com.intellij.openapi.diagnostic;

public class Attachment {
  private final String myPath;
  private final String myDisplayText;
  private boolean myIncluded;

  public Attachment(String path, String content) {
    myPath = path;
    myDisplayText = content;
  }

  public String getPath() {
    return myPath;
  }

  public String getDisplayText() {
    return myDisplayText;
  }

  public boolean isIncluded() {
    return myIncluded;
  }

  public void setIncluded(boolean included) {
    myIncluded = included;
  }
}
