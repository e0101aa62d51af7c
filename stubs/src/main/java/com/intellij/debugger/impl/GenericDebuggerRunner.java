// Stand-in for the host IDE's debug run of a Java application; holds only what this project calls.
package com.intellij.debugger.impl;

import com.intellij.debugger.DebuggerManagerEx;
import com.intellij.debugger.engine.DebuggerAgentParametersModifier;
import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.application.JavaConsoleDecorator;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.filters.ConsoleDependentFilterProvider;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.rt.debugger.agent.DebuggerAgent;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Starts a Java application under the debugger as a debug run does: the debugger agent with the switches of the
 * agent parameter extensions, a console decorated by the console extensions, and a debugger session.
 */
public final class GenericDebuggerRunner {
  private static final ExtensionPointName<DebuggerAgentParametersModifier> AGENT_PARAMETERS =
    ExtensionPointName.create("com.intellij.debugger.agentParametersModifier");
  private static final ExtensionPointName<JavaConsoleDecorator> CONSOLE_DECORATOR = ExtensionPointName.create("com.intellij.javaConsoleDecorator");
  private static final ExtensionPointName<ConsoleDependentFilterProvider> CONSOLE_FILTER_PROVIDER =
    ExtensionPointName.create("com.intellij.consoleFilterProvider");

  private GenericDebuggerRunner() { }

  /** A started run: its session, the console as shown, the console that holds the text, and the process. */
  public record DebugRun(DebuggerSession session, ConsoleView console, ConsoleViewImpl textConsole, OSProcessHandler processHandler) { }

  public static DebugRun run(Project project, String mainClass, String classPath) throws Exception {
    ParametersList parameters = new ParametersList();
    Properties properties = new Properties();
    for (DebuggerAgentParametersModifier modifier : AGENT_PARAMETERS.getExtensionList()) {
      modifier.modifyParameters(parameters, project);
      modifier.modifyProperties(properties, project);
    }
    File propertiesFile = File.createTempFile("debugger-agent", ".properties");
    propertiesFile.deleteOnExit();
    try (Writer writer = new FileWriter(propertiesFile)) {
      properties.store(writer, null);
    }
    String agentClasses = new File(DebuggerAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    LaunchingConnector connector = Bootstrap.virtualMachineManager().defaultConnector();
    Map<String, Connector.Argument> arguments = connector.defaultArguments();
    arguments.get("main").setValue(mainClass);
    arguments.get("options").setValue("-cp \"" + classPath + File.pathSeparator + agentClasses + "\" -javaagent:\"" + agentJar() + "=" +
                                      propertiesFile.getPath() + "\" " + String.join(" ", parameters.getList()));
    VirtualMachine vm = connector.launch(arguments);

    RunConfigurationBase<?> configuration = new RunConfigurationBase<Object>(project) { };
    ConsoleViewImpl textConsole = new ConsoleViewImpl(project);
    ConsoleView console = textConsole;
    for (JavaConsoleDecorator decorator : CONSOLE_DECORATOR.getExtensionList()) {
      console = decorator.decorateConsole(console, configuration, new DefaultDebugExecutor());
    }
    for (ConsoleDependentFilterProvider provider : CONSOLE_FILTER_PROVIDER.getExtensionList()) {
      for (Filter filter : provider.getDefaultFilters(textConsole, project, new GlobalSearchScope() { })) textConsole.addMessageFilter(filter);
    }
    OSProcessHandler processHandler = new OSProcessHandler(vm.process(), mainClass);
    console.attachToProcess(processHandler);
    DebuggerSession session =
      DebuggerManagerEx.getInstanceEx(project).attachVirtualMachine(mainClass, vm, new DefaultExecutionResult(console, processHandler));
    processHandler.startNotify();
    vm.resume();
    return new DebugRun(session, console, textConsole, processHandler);
  }

  /** A jar with only a manifest that names the agent class, which the class path holds. */
  private static String agentJar() throws Exception {
    File jar = File.createTempFile("debugger-agent", ".jar");
    jar.deleteOnExit();
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(new Attributes.Name("Premain-Class"), DebuggerAgent.class.getName());
    new JarOutputStream(new FileOutputStream(jar), manifest).close();
    return jar.getPath();
  }
}
