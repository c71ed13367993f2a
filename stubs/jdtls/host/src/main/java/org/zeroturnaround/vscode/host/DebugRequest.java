// Stand-in for the language server's debugger (request host.debug): launches a program through the JDI manager of
// org.eclipse.jdi.Bootstrap (bundle org.eclipse.jdt.debug), sets a breakpoint, steps over onto its line and answers the
// events it received, in order, as the debugger sees them.
package org.zeroturnaround.vscode.host;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.StepRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

final class DebugRequest {
    private static final List<Class<?>> KINDS = List.of(ClassPrepareEvent.class, BreakpointEvent.class, StepEvent.class,
            VMStartEvent.class, VMDeathEvent.class, VMDisconnectEvent.class);

    /** arguments: class path, main class, breakpoint line (in the main class). */
    static Object run(Class<?> hostClass, List<Object> arguments) throws Exception {
        String mainClass = (String) arguments.get(1);
        int line = ((Number) arguments.get(2)).intValue();
        Bundle jdt = Arrays.stream(FrameworkUtil.getBundle(hostClass).getBundleContext().getBundles())
                .filter(b -> "org.eclipse.jdt.debug".equals(b.getSymbolicName())).findFirst()
                .orElseThrow(() -> new IllegalStateException("bundle org.eclipse.jdt.debug is missing"));
        VirtualMachineManager vmm = (VirtualMachineManager) jdt.loadClass("org.eclipse.jdi.Bootstrap").getMethod("virtualMachineManager").invoke(null);
        LaunchingConnector connector = vmm.defaultConnector();
        Map<String, Connector.Argument> args = connector.defaultArguments();
        args.get("options").setValue("-cp \"" + arguments.get(0) + "\"");
        args.get("main").setValue(mainClass);
        VirtualMachine vm = connector.launch(args);
        EventRequestManager erm = vm.eventRequestManager();
        // as the debugger does for a breakpoint: the class and its nested classes, one after the other on one thread
        for (String filter : List.of(mainClass, mainClass + "$*")) {
            ClassPrepareRequest r = erm.createClassPrepareRequest();
            r.addClassFilter(filter);
            r.enable();
        }
        List<String> events = new ArrayList<>();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("events", events);
        StepRequest step = null;
        try {
            while (true) {
                EventSet set = vm.eventQueue().remove(30_000);
                if (set == null) {
                    throw new IllegalStateException("No event in 30 s; events so far: " + events);
                }
                for (Event e : set) {
                    events.add(describe(e));
                    if (e instanceof VMDisconnectEvent) {
                        return result;
                    }
                    if (e instanceof ClassPrepareEvent && ((ClassPrepareEvent) e).referenceType().name().equals(mainClass)) {
                        ReferenceType type = ((ClassPrepareEvent) e).referenceType();
                        // A line without code makes get(0) throw here, where a debugger would
                        // report the breakpoint as unverified and keep running.
                        erm.createBreakpointRequest(type.locationsOfLine(line).get(0)).enable();
                        // a stop where main starts, to step over from there onto the breakpoint's line
                        erm.createBreakpointRequest(type.methodsByName("main").get(0).location()).enable();
                    } else if (e instanceof LocatableEvent && ((LocatableEvent) e).location().lineNumber() == line) {
                        if (step != null && !result.containsKey("stepRequestEnabled")) {
                            result.put("stepRequestEnabled", step.isEnabled());
                            erm.deleteEventRequest(step);
                        }
                    } else if (e instanceof BreakpointEvent && step == null) {
                        // The step over is issued on its own at the first breakpoint hit, where a
                        // debugger steps only when the user asks.
                        step = erm.createStepRequest(((BreakpointEvent) e).thread(), StepRequest.STEP_LINE, StepRequest.STEP_OVER);
                        step.enable();
                    }
                }
                set.resume();
            }
        } finally {
            vm.process().destroy();
        }
    }

    private static String describe(Event e) {
        String kind = KINDS.stream().filter(k -> k.isInstance(e)).map(Class::getSimpleName).findFirst().orElse(e.getClass().getSimpleName());
        if (e instanceof ClassPrepareEvent) {
            return kind + " " + ((ClassPrepareEvent) e).referenceType().name();
        }
        return e instanceof LocatableEvent ? kind + " " + ((LocatableEvent) e).location().lineNumber() : kind;
    }
}
