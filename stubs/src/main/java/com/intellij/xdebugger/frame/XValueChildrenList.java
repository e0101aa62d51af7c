// Stand-in for the host IDE's list of named debugger values; holds only what this project calls.
package com.intellij.xdebugger.frame;

import java.util.ArrayList;
import java.util.List;

public class XValueChildrenList {
  private final List<String> names = new ArrayList<>();
  private final List<XValue> values = new ArrayList<>();

  public void add(String name, XValue value) {
    names.add(name);
    values.add(value);
  }

  public int size() {
    return names.size();
  }

  public String getName(int i) {
    return names.get(i);
  }

  public XValue getValue(int i) {
    return values.get(i);
  }
}
