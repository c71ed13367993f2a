// Stand-in for the maker's JDI layer: what the editor's integration decides about the debugger's events and requests.
package com.talnolio.jdi.util;

import com.sun.jdi.event.Event;
import com.sun.jdi.request.ClassPrepareRequest;
import com.talnolio.jdi.JRVirtualMachine;

import java.util.List;

public interface VSCodeDebugIntegration {
    /** Removes from the events of one event set those the debugger must not see. */
    void suppressStepEventsWhenBreakpoint(List<Event> exposedEvents);

    /** Called for each class filter added to a class prepare request. */
    void registerClassPrepareRequest(ClassPrepareRequest req, String classPattern);

    /** True when the event must not reach the debugger. */
    boolean filterClassPrepareEvent(JRVirtualMachine vm, Event e);
}
