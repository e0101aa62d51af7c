// Stand-in for the host IDE's command-line parameters; holds only what this project calls.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.List;

public class ParametersList {
  private final List<String> myParameters = new ArrayList<>();

  public void add(String parameter) {
    myParameters.add(parameter);
  }

  public void addProperty(String name, String value) {
    myParameters.add("-D" + name + "=" + value);
  }

  public List<String> getList() {
    return new ArrayList<>(myParameters);
  }
}
