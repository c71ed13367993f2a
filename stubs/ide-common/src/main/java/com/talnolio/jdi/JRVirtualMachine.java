// Stand-in for the maker's JDI layer: a virtual machine wrapped by JRWrapper.
package com.talnolio.jdi;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.request.EventRequest;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public interface JRVirtualMachine extends VirtualMachine {
    ClassPrepareManager classPrepareManager();

    /** The class filters of the class prepare requests made through the wrapped machine. */
    final class ClassPrepareManager {
        final Map<EventRequest, String> filters = Collections.synchronizedMap(new IdentityHashMap<>());

        public boolean isWildcardRequest(EventRequest req) {
            String filter = filters.get(req);
            return filter != null && (filter.startsWith("*") || filter.endsWith("*"));
        }

        /** The debugger's request that req was made for; null for a request the debugger made itself. */
        public EventRequest originalClassPrepareRequest(EventRequest req) {
            // The stand-in makes no class prepare requests of its own, so every request is the debugger's.
            return null;
        }
    }
}
