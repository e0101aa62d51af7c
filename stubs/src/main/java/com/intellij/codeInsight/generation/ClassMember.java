// Stand-in for the host IDE's member shown in a member chooser; holds only what this project calls.
package com.intellij.codeInsight.generation;

public interface ClassMember {
  String getText();
}
