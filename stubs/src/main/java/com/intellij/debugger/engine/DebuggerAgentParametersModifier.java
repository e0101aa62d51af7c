// Stand-in for the host IDE's debugger agent parameters extension; holds only what this project calls.
package com.intellij.debugger.engine;

import com.intellij.execution.configurations.ParametersList;
import com.intellij.openapi.project.Project;

import java.util.Properties;

public interface DebuggerAgentParametersModifier {
  default void modifyParameters(ParametersList parametersList, Project project) { }

  default void modifyProperties(Properties properties, Project project) { }
}
