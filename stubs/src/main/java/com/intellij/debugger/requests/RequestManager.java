// Stand-in for the host IDE's request manager; holds only what this project calls.
package com.intellij.debugger.requests;

import com.sun.jdi.request.EventRequest;

public interface RequestManager {
  void enableRequest(EventRequest request);

  void deleteRequest(Requestor requestor);
}
