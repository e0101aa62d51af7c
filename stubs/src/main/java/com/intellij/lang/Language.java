// Stand-in for the host IDE's language; holds only what this project calls.
package com.intellij.lang;

public class Language {
  private final String myID;

  protected Language(String id) {
    myID = id;
  }

  public String getID() {
    return myID;
  }

  public String getDisplayName() {
    return myID;
  }

  @Override
  public String toString() {
    return "Language: " + myID;
  }
}
