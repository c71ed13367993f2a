/*
 * Launches Outer in a new JVM through a wrapped JDI connector, then checks which events the
 * debugger sees once the VS Code integration is installed. Each test creates class-prepare,
 * breakpoint or step requests. The events method then drains the queue until the VM disconnects,
 * recording prepared classes and stopping lines and passing each event to a handler. The cases
 * show that a wildcard class-prepare request is hidden after its plain request on the same thread
 * but not across threads, and that a step event arriving with a breakpoint is dropped and its
 * request disabled.
 */
package org.zeroturnaround.vscode.debug;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.StepRequest;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.VSCodeDebugIntegrationProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

// Runs with -Drebel.ide.vscode.allow_one_classprepare_event_per_breakpoint=true (pom.xml).
class VSCodeDebugIntegrationImplTest {
    private static final String OUTER = Outer.class.getName();
    private VirtualMachine vm;

    @BeforeEach
    void launch() throws Exception {
        // A new integration instance is installed before each launch.
        VSCodeDebugIntegrationProvider.set(new VSCodeDebugIntegrationImpl());
        LaunchingConnector connector = JRWrapper.wrap(Bootstrap.virtualMachineManager()).defaultConnector();
        Map<String, Connector.Argument> args = connector.defaultArguments();
        // The debuggee runs from the same classes folder as the test, so the classpath needs only
        // that one location.
        args.get("options").setValue("-cp " + Paths.get(Outer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        args.get("main").setValue(OUTER);
        // JDI's default launching connector starts the VM suspended by default, so requests can be
        // made before main runs.
        vm = connector.launch(args);
    }

    @AfterEach
    void end() {
        // Destroys the process in case a test ends before the debuggee exits.
        vm.process().destroy();
    }

    @Test
    void wildcardRequestIsHiddenAfterItsPlainRequestPassed() throws Exception {
        prepareRequest(OUTER);
        prepareRequest(OUTER + "$*");
        // Outer$A and Outer$B match the wildcard filter but are not reported.
        assertEquals(List.of("Outer"), events(e -> { }));
    }

    @Test
    void plainAndWildcardRequestArePairedOnlyOnTheSameThread() throws Exception {
        prepareRequest(OUTER);
        Thread other = new Thread(() -> prepareRequest(OUTER + "$*"));
        other.start();
        other.join();
        // the wildcard request passes its first event (A) only
        assertEquals(List.of("Outer", "Outer$A"), events(e -> { }));
    }

    @Test
    void stepEventArrivingWithBreakpointIsDroppedAndItsRequestDisabled() throws Exception {
        prepareRequest(OUTER);
        List<StepRequest> steps = new ArrayList<>();
        List<String> seen = events(e -> {
            try {
                if (e instanceof ClassPrepareEvent) {
                    for (int line : new int[] {8, 9}) {
                        vm.eventRequestManager().createBreakpointRequest(
                                ((ClassPrepareEvent) e).referenceType().locationsOfLine(line).get(0)).enable();
                    }
                } else if (e instanceof BreakpointEvent && steps.isEmpty()) {
                    steps.add(vm.eventRequestManager().createStepRequest(((BreakpointEvent) e).thread(),
                            StepRequest.STEP_LINE, StepRequest.STEP_OVER));
                    steps.get(0).enable();
                }
            } catch (Exception x) {
                throw new IllegalStateException(x);
            }
        });
        // No step entry appears because the step event was dropped, and the request being disabled
        // afterwards confirms the integration turned it off.
        assertEquals(List.of("Outer", "breakpoint 8", "breakpoint 9"), seen);
        assertFalse(steps.get(0).isEnabled());
    }

    /**
     * Each call makes a separate enabled request, so two calls give two requests that can both
     * match the same class.
     */
    private void prepareRequest(String filter) {
        ClassPrepareRequest r = vm.eventRequestManager().createClassPrepareRequest();
        r.addClassFilter(filter);
        r.enable();
    }

    /** Runs the debuggee to its end: the classes prepared and the lines where it stopped, as the debugger saw them. */
    private List<String> events(Consumer<Event> handler) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        while (true) {
            // Blocks until the next event set arrives.
            EventSet set = vm.eventQueue().remove();
            for (Event e : set) {
                if (e instanceof VMDisconnectEvent) {
                    return seen;
                } else if (e instanceof ClassPrepareEvent) {
                    String name = ((ClassPrepareEvent) e).referenceType().name();
                    // Keeps the name after the last dot, so nested classes show as Outer$A.
                    seen.add(name.substring(name.lastIndexOf('.') + 1));
                } else if (e instanceof LocatableEvent) {
                    seen.add((e instanceof StepEvent ? "step " : "breakpoint ") + ((LocatableEvent) e).location().lineNumber());
                }
                // The handler runs after the event is recorded and before the set resumes, so any
                // requests it creates are in place before the debuggee goes on.
                handler.accept(e);
            }
            // Resumes whatever the set suspended; without this the debuggee would stay stopped at
            // its first event.
            set.resume();
        }
    }
}
