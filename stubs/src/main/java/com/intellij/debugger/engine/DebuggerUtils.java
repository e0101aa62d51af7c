// Stand-in for the host IDE's debugger utilities; holds only what this project calls.
package com.intellij.debugger.engine;

import com.sun.jdi.Field;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StringReference;

public abstract class DebuggerUtils {
  public static Field findField(ReferenceType type, String name) {
    return type.fieldByName(name);
  }

  /** The first method of the name, with the signature when one is given. */
  public static Method findMethod(ReferenceType type, String name, String signature) {
    for (Method method : type.methodsByName(name)) {
      if (signature == null || method.signature().equals(signature)) return method;
    }
    return null;
  }

  public static String tryExtractExceptionMessage(ObjectReference exception) {
    Field field = findField(exception.referenceType(), "detailMessage");
    Object value = field == null ? null : exception.getValue(field);
    return value instanceof StringReference ? ((StringReference)value).value() : null;
  }
}
