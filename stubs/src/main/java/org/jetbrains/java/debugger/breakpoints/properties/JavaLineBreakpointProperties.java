// Stand-in for the host IDE's Java line breakpoint properties; holds only what this project calls.
package org.jetbrains.java.debugger.breakpoints.properties;

import com.intellij.xdebugger.breakpoints.XBreakpointProperties;

import java.util.Objects;

public class JavaLineBreakpointProperties extends XBreakpointProperties<JavaLineBreakpointProperties> {
  private Integer myEncodedInlinePosition;
  private boolean myConditionalReturn;

  /** -1 for the line itself, otherwise the lambda's position; null when not set. */
  public Integer getEncodedInlinePosition() {
    return myEncodedInlinePosition;
  }

  public void setEncodedInlinePosition(Integer encodedInlinePosition) {
    myEncodedInlinePosition = encodedInlinePosition;
  }

  public boolean isConditionalReturn() {
    return myConditionalReturn;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof JavaLineBreakpointProperties &&
           Objects.equals(((JavaLineBreakpointProperties)o).myEncodedInlinePosition, myEncodedInlinePosition) &&
           ((JavaLineBreakpointProperties)o).myConditionalReturn == myConditionalReturn;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myEncodedInlinePosition, myConditionalReturn);
  }
}
