// Stand-in for the host IDE's request manager; holds only what this project calls.
package com.intellij.debugger.engine;

import com.intellij.debugger.jdi.VirtualMachineProxyImpl;
import com.intellij.debugger.requests.ClassPrepareRequestor;
import com.intellij.debugger.requests.RequestManager;
import com.intellij.debugger.requests.Requestor;
import com.intellij.debugger.ui.breakpoints.FilteredRequestor;
import com.intellij.debugger.settings.DebuggerSettings;
import com.sun.jdi.Location;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.MethodEntryRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Creates JDI requests and remembers which requestor each belongs to. */
public class RequestManagerImpl implements RequestManager {
  private static final Object REQUESTOR = new Object();

  private final VirtualMachineProxyImpl myVirtualMachine;
  private final Map<Requestor, List<EventRequest>> myRequests = new ConcurrentHashMap<>();
  private final Map<Requestor, InstrumentationBreakpointState> myInstrumentationInfo = new ConcurrentHashMap<>();

  public RequestManagerImpl(VirtualMachineProxyImpl virtualMachine) {
    myVirtualMachine = virtualMachine;
  }

  private EventRequestManager eventRequestManager() {
    return myVirtualMachine.getVirtualMachine().eventRequestManager();
  }

  public static Requestor findRequestor(EventRequest request) {
    return request == null ? null : (Requestor)request.getProperty(REQUESTOR);
  }

  public BreakpointRequest createBreakpointRequest(FilteredRequestor requestor, Location location) {
    BreakpointRequest request = eventRequestManager().createBreakpointRequest(location);
    // Only the suspend policy is set here. The IDE's class also applies the requestor's count,
    // class and instance filters to the new request.
    request.setSuspendPolicy(suspendPolicy(requestor.getSuspendPolicy()));
    register(requestor, request);
    return request;
  }

  public MethodEntryRequest createMethodEntryRequest(FilteredRequestor requestor) {
    MethodEntryRequest request = eventRequestManager().createMethodEntryRequest();
    request.setSuspendPolicy(suspendPolicy(requestor.getSuspendPolicy()));
    register(requestor, request);
    return request;
  }

  public ClassPrepareRequest createClassPrepareRequest(ClassPrepareRequestor requestor, String pattern) {
    ClassPrepareRequest request = eventRequestManager().createClassPrepareRequest();
    request.addClassFilter(pattern);
    request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
    register(requestor, request);
    return request;
  }

  private void register(Requestor requestor, EventRequest request) {
    request.putProperty(REQUESTOR, requestor);
    myRequests.computeIfAbsent(requestor, r -> new ArrayList<>()).add(request);
  }

  private static int suspendPolicy(String policy) {
    // a requestor that never pauses still reads the event thread's frames, so that thread stops until it is done
    if (DebuggerSettings.SUSPEND_NONE.equals(policy) || DebuggerSettings.SUSPEND_THREAD.equals(policy)) return EventRequest.SUSPEND_EVENT_THREAD;
    return EventRequest.SUSPEND_ALL;
  }

  @Override
  public void enableRequest(EventRequest request) {
    // No check here that this runs on the manager thread, while the IDE's class asserts that it
    // does before enabling.
    request.enable();
  }

  @Override
  public void deleteRequest(Requestor requestor) {
    List<EventRequest> requests = myRequests.remove(requestor);
    if (requests != null) eventRequestManager().deleteEventRequests(requests);
  }

  public void addInstrumentationInfo(Requestor requestor, InstrumentationBreakpointState state) {
    myInstrumentationInfo.put(requestor, state);
  }

  public InstrumentationBreakpointState getInstrumentationInfo(Requestor requestor) {
    return myInstrumentationInfo.get(requestor);
  }

  public void deleteInstrumentationInfoFor(Requestor requestor) {
    myInstrumentationInfo.remove(requestor);
  }
}
