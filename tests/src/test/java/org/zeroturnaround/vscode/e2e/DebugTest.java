package org.zeroturnaround.vscode.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The debug bundle wraps the debugger's JDI manager, so the debugger sees the events VSCodeDebugIntegrationImpl lets through. */
class DebugTest {
    static final String MAIN = DebugSample.class.getName();

    @Test
    void stepEventArrivingWithBreakpointIsDroppedAndItsRequestDisabled() throws Exception {
        try (Host host = Host.start()) {
            Map<?, ?> run = debug(host, 8);
            // stops where main starts (6), steps over onto 7, then onto the breakpoint's line: only the breakpoint is seen
            assertEquals(List.of("VMStartEvent", "ClassPrepareEvent " + MAIN, "BreakpointEvent 6", "ClassPrepareEvent " + MAIN + "$Inner",
                    "StepEvent 7", "BreakpointEvent 8", "VMDeathEvent", "VMDisconnectEvent"), run.get("events"));
            assertEquals(false, run.get("stepRequestEnabled"));
            // a breakpoint on the step's own next line: again only the breakpoint
            assertEquals(List.of("BreakpointEvent 6", "ClassPrepareEvent " + MAIN + "$Inner", "BreakpointEvent 7"),
                    ((List<?>) debug(host, 7).get("events")).subList(2, 5));
        }
    }

    @Test
    void switchLetsPlainAndWildcardRequestPassOneClassPrepareEvent() throws Exception {
        try (Host host = new Host(List.of("-Drebel.ide.vscode.allow_one_classprepare_event_per_breakpoint=true"))) {
            assertEquals(List.of("VMStartEvent", "ClassPrepareEvent " + MAIN, "BreakpointEvent 6", "StepEvent 7", "BreakpointEvent 8",
                    "VMDeathEvent", "VMDisconnectEvent"), debug(host, 8).get("events"));
        }
    }

    private static Map<?, ?> debug(Host host, int line) throws Exception {
        String classes = Paths.get(DebugSample.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        return (Map<?, ?>) host.request("host.debug", classes, MAIN, line);
    }
}
