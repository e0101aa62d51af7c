// Stand-in for the host IDE's Java SDK version; holds only what this project calls.
package com.intellij.openapi.projectRoots;

public enum JavaSdkVersion {
  JDK_1_8, JDK_11, JDK_17, JDK_21;

  /** "17.0.2" and "1.8.0_402" give JDK_17 and JDK_1_8; an unknown version gives null. */
  public static JavaSdkVersion fromVersionString(String versionString) {
    String[] parts = versionString.trim().split("[._+-]");
    int feature = Integer.parseInt(parts[0].equals("1") && parts.length > 1 ? parts[1] : parts[0]);
    JavaSdkVersion result = null;
    for (JavaSdkVersion version : values()) {
      String name = version.name().substring(4).replace("1_", "");
      if (Integer.parseInt(name) <= feature) result = version;
    }
    return result;
  }
}
