// Stand-in for the host IDE's position manager; holds only what this project calls.
package com.intellij.debugger;

import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;

import java.util.List;

public interface PositionManager {
  SourcePosition getSourcePosition(Location location);

  List<Location> locationsOfLine(ReferenceType type, SourcePosition position);
}
