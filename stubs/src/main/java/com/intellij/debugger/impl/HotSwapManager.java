// Stand-in for the host IDE's hot swap manager; holds only what this project calls.
package com.intellij.debugger.impl;

import com.intellij.debugger.impl.hotswap.JvmHotSwapListener;
import com.intellij.ide.plugins.PluginManagerCore;
import com.sun.jdi.PathSearchingVirtualMachine;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Reloads classes from the debuggee's class path directories by JDI redefinition. */
public final class HotSwapManager {
  private HotSwapManager() { }

  public static Map<String, HotSwapClassFile> findExistingClassesForHotSwap(DebuggerSession session, List<String> classNames, HotSwapProgress progress) {
    Map<String, HotSwapClassFile> result = new HashMap<>();
    VirtualMachine vm = session.getProcess().getVirtualMachineProxy().getVirtualMachine();
    if (!(vm instanceof PathSearchingVirtualMachine)) return result;
    for (String className : classNames) {
      for (String root : ((PathSearchingVirtualMachine)vm).classPath()) {
        File file = new File(root, className.replace('.', '/') + ".class");
        if (file.isFile()) {
          result.put(className, new HotSwapClassFile(file));
          break;
        }
      }
    }
    return result;
  }

  public static void reloadExistingClasses(DebuggerSession session, Map<String, HotSwapClassFile> classes, HotSwapProgress progress) {
    List<JvmHotSwapListener> listeners = new java.util.ArrayList<>();
    for (String className : PluginManagerCore.getListenerClassNames(JvmHotSwapListener.class.getName())) {
      listeners.add((JvmHotSwapListener)PluginManagerCore.instantiate(className));
    }
    for (JvmHotSwapListener listener : listeners) listener.beforeHotSwap(session, classes.keySet());
    VirtualMachine vm = session.getProcess().getVirtualMachineProxy().getVirtualMachine();
    Set<String> reloaded = new HashSet<>();
    Set<String> failed = new HashSet<>();
    for (Map.Entry<String, HotSwapClassFile> entry : classes.entrySet()) {
      try {
        byte[] bytes = Files.readAllBytes(entry.getValue().file.toPath());
        Map<ReferenceType, byte[]> redefinitions = new HashMap<>();
        for (ReferenceType type : vm.classesByName(entry.getKey())) redefinitions.put(type, bytes);
        vm.redefineClasses(redefinitions);
        reloaded.add(entry.getKey());
      }
      catch (Exception e) {
        progress.addMessage(session, 4, "Cannot reload " + entry.getKey() + ": " + e);
        failed.add(entry.getKey());
      }
    }
    for (JvmHotSwapListener listener : listeners) listener.afterHotSwap(session, reloaded, failed);
  }
}
