/*
 * Drives the guide and notification commands of one shared host started on the plain-folder
 * sample. The tests run in @Order sequence because each builds on what the earlier ones left:
 * expanded and completed steps, stored preferences and collected notifications. steps re-keys the
 * guide model's list of step maps by step name, and stored reads the preference file the host
 * writes in its workspace. The fourth test takes over the shared host, closes it, and starts new
 * hosts on the same rebel base and workspace to check that a disabled or completed guide is not
 * opened again.
 */
package org.zeroturnaround.vscode.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Notifications, the setup guide and the startup guide; the last test closes the shared host and restarts on its workspace. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GuidesTest {
    static final String CONFIG = "org.zeroturnaround.vscode.config.";
    static final String GUIDE = CONFIG + "setupguidecommand";
    static final String CONFIGURATION = CONFIG + "configurationcommand";
    static final String UPDATED = CONFIG + "guideModelUpdated";
    /**
     * Set in start and cleared at the top of the fourth test, which closes the host itself. The
     * null check in stop keeps it from being closed twice.
     */
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start("plain-folder");
        host.request(CONFIG + "clientreadyfornotifications");
    }

    @AfterAll
    static void stop() throws Exception {
        if (host != null) {
            host.close();
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> steps(Host h) throws Exception {
        // Collects into a LinkedHashMap so the host's step order is kept, since the first test
        // compares the keys with a fixed list. The merge function keeps the first map if a step
        // name repeats, where a plain toMap would throw.
        return ((List<Map<String, Object>>) h.request(GUIDE, "getGuideModelSteps")).stream()
            .collect(Collectors.toMap(s -> (String) s.get("step"), s -> s, (a, b) -> a, LinkedHashMap::new));
    }

    static String stored(Host h) throws Exception {
        // Read whole on each call, so checks see the host's latest write. The path lies under the
        // workspace given by osgi.instance.area.
        return Files.readString(h.dir.resolve("workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings/com.talnolio.vscode.jrebel.eclipse.storage.prefs"));
    }

    /** A host on the rebel base and workspace of old (closed), importing samples. */
    static Host restart(Host old, String option, String... samples) throws Exception {
        // These options come after the host's own -Drebel.base and workspace options on the
        // command line, and the JVM keeps the later value of a repeated -D property. The new host
        // therefore reads the preferences and log of the closed one.
        List<String> options = new ArrayList<>(List.of("-Drebel.base=" + old.rebelBase, "-Dosgi.instance.area=" + old.dir.resolve("workspace").toUri()));
        // A null option adds nothing, as for the third host in the fourth test.
        if (option != null) {
            options.add(option);
        }
        return new Host(options, samples);
    }

    @Test
    @Order(1)
    void setupGuideStepsExpandCompleteOpenAndClose() throws Exception {
        // A fresh workspace has not seen the guide yet, so it asks to be opened.
        assertEquals(true, host.request(GUIDE, "shouldOpenSetupGuide"));
        Map<String, Map<String, Object>> steps = steps(host);
        assertEquals(List.of("ENABLE_PROJECT", "START_WITH_AGENT", "RELOAD_CHANGES"), List.copyOf(steps.keySet()));
        assertEquals("NOT_COMPLETED", steps.get("ENABLE_PROJECT").get("state"));
        assertEquals(false, steps.get("ENABLE_PROJECT").get("canMarkAsComplete"));

        // Expanding one step closes the step that was open, and expanding the open step again
        // collapses it, leaving none open. Each of these three calls sends one guideModelUpdated
        // notification; the unknown step gets an error answer and sends none, which keeps the
        // count at 3.
        host.request(GUIDE, "updateStepsOnExpandCollapse", "RELOAD_CHANGES");
        assertEquals(true, steps(host).get("RELOAD_CHANGES").get("isOpen"));
        host.request(GUIDE, "updateStepsOnExpandCollapse", "START_WITH_AGENT");
        assertEquals(false, steps(host).get("RELOAD_CHANGES").get("isOpen"));
        host.request(GUIDE, "updateStepsOnExpandCollapse", "START_WITH_AGENT");
        assertFalse(steps(host).values().stream().anyMatch(s -> Boolean.TRUE.equals(s.get("isOpen"))));
        // answer is used instead of request so the error answer can be inspected rather than
        // thrown.
        assertTrue(host.answer(GUIDE, "updateStepsOnExpandCollapse", "NO_SUCH_STEP").containsKey("error"));
        assertEquals(3, host.notifications(UPDATED).size());

        // START_WITH_AGENT completes as asked, while ENABLE_PROJECT stays incomplete because no
        // project is enabled. Across both calls and the error only one notification is added, and
        // its single parameter is false; the fourth test shows true when the last step is
        // completed.
        host.request(GUIDE, "updateStepsOnStepCompleted", "START_WITH_AGENT");
        host.request(GUIDE, "updateStepsOnStepCompleted", "ENABLE_PROJECT");
        assertTrue(host.answer(GUIDE, "updateStepsOnStepCompleted", "NO_SUCH_STEP").containsKey("error"));
        steps = steps(host);
        assertEquals("COMPLETED", steps.get("START_WITH_AGENT").get("state"));
        assertEquals("NOT_COMPLETED", steps.get("ENABLE_PROJECT").get("state"), "completes only when a project is enabled");
        assertEquals(true, steps.get("ENABLE_PROJECT").get("isOpen"), "the next incomplete step is opened");
        assertEquals(4, host.notifications(UPDATED).size());
        assertEquals(List.of(false), ((Map<?, ?>) host.notifications(UPDATED).get(3)).get("params"));

        // Opening and closing the guide are stored in the preference file as setup-guide.state.
        host.request(GUIDE, "notifySetupGuideOpened");
        assertTrue(stored(host).contains("setup-guide.state=SHOWN"));
        host.request(GUIDE, "notifySetupGuideClosed");
        assertTrue(stored(host).contains("setup-guide.state=CLOSED"));
        // An unknown subcommand comes back as a message in the result, not as an error answer, so
        // request does not throw.
        assertTrue(((String) host.request(GUIDE, "noSuchThing")).contains("Unknown subcommand"));
    }

    @Test
    @Order(2)
    @SuppressWarnings("unchecked")
    void agentMessagesReachTheClientAndUnknownLinksAreLogged() throws Exception {
        // The first message has a server id and a lower-case level. The host upper-cases the
        // level, appends the id in parentheses to the default title, and strips the bold tags. The
        // second message's anchor becomes an action with the href as id and the link text as
        // label, and only the text before the br is kept.
        host.request(GUIDE, "handleGlobalNotification", Map.of("message", "Reloaded <b>A</b>", "level", "warning"), "srv1");
        host.request(GUIDE, "handleGlobalNotification", Map.of("message", "Done<br><a href='https://example.org/d'>Docs</a>", "title", "Agent", "level", "ERROR"), null);
        assertTrue(host.answer(GUIDE, "handleGlobalNotification", Map.of("message", "x", "level", "LOUD"), null).containsKey("error"));
        // Each notification line holds the shown message as the first element of params. The last
        // two are the two accepted messages, because the rejected LOUD level sends nothing.
        List<Map<String, Object>> shown = host.notifications(CONFIG + "notification").stream()
            .map(n -> ((List<Map<String, Object>>) ((Map<?, ?>) n).get("params")).get(0)).collect(Collectors.toList());
        Map<String, Object> first = shown.get(shown.size() - 2);
        Map<String, Object> second = shown.get(shown.size() - 1);
        assertEquals(List.of("WARNING", "Agent (srv1)", "Reloaded A"), List.of(first.get("level"), first.get("title"), first.get("message")));
        assertEquals(List.of("ERROR", "Agent", "Done"), List.of(second.get("level"), second.get("title"), second.get("message")));
        assertEquals(List.of(Map.of("id", "https://example.org/d", "label", "Docs")), second.get("actions"));

        // An unknown link id is still answered with true; the miss only shows up in the log.
        assertEquals(true, host.request(CONFIG + "handlecustomnotificationaction", "jrebel-link-999"));
        assertTrue(Files.readString(host.rebelBase.resolve("jrebel-ide.log")).contains("NotificationLinkListener not found for id jrebel-link-999"));
    }

    @Test
    @Order(3)
    @SuppressWarnings("unchecked")
    void startupGuideLocalAndRemote() throws Exception {
        // The agent jar path is only passed to getAdvancedSettings, and the local instructions
        // below must contain its folder.
        Path agent = host.dir.resolve("agent/jrebel.jar");
        host.request(CONFIG + "advancedsettingscommand", "getAdvancedSettings", agent.toString());
        List<String> jvms = List.of("Java 8", "Java 11", "Java 17", "Java 21");
        assertEquals(jvms, host.request(CONFIGURATION, "getStartupGuideLocalJvmTypes"));
        assertEquals(List.of("Java application (java -jar)", "Apache Tomcat", "Jetty", "Spring Boot (Maven)"),
            host.request(CONFIGURATION, "getStartupGuideLocalServerTypes", "Java 8"));
        // An unknown JVM type gives an empty list rather than an error.
        assertEquals(List.of(), host.request(CONFIGURATION, "getStartupGuideLocalServerTypes", "Java 5"));

        for (String server : List.of("Apache Tomcat", "Jetty")) {
            Map<String, Object> guide = (Map<String, Object>) host.request(CONFIGURATION, "getStartupGuideLocalInstructions", "Java 17", server);
            List<Map<String, Object>> records = (List<Map<String, Object>>) guide.get("records");
            Map<String, Object> heading = (Map<String, Object>) records.get(0).get("parsed");
            // The heading starts with a bold step number written as numeric character references.
            assertTrue(((String) heading.get("text")).startsWith("<b>&#49;&#46;</b>"), heading.toString());
            String code = (String) ((List<Map<String, Object>>) records.get(0).get("items")).get(0).get("text");
            // The first item is a code line that contains the agent's folder and is wrapped in
            // spans whose classes start with startup-instruction-code-.
            assertTrue(code.contains(agent.getParent().toString()) && code.contains("<span class='startup-instruction-code-"), code);
        }
        // An unknown server type is an error, unlike an unknown JVM type, which only gives an
        // empty list.
        assertTrue(host.answer(CONFIGURATION, "getStartupGuideLocalInstructions", "Java 17", "WebSphere").containsKey("error"));

        assertEquals(List.of("Windows", "macOS", "Linux"), host.request(CONFIGURATION, "getStartupGuideRemoteOSs"));
        assertEquals(jvms, host.request(CONFIGURATION, "getStartupGuideRemoteJvmTypes"));
        assertEquals(List.of("Java application (java -jar)", "Apache Tomcat"), host.request(CONFIGURATION, "getStartupGuideRemoteServerTypes", "Java 21"));
        assertEquals(List.of(), host.request(CONFIGURATION, "getStartupGuideRemoteServerTypes", "Java 5"));
        for (String os : List.of("Windows", "Linux")) {
            Map<String, Object> guide = (Map<String, Object>) host.request(CONFIGURATION, "getStartupGuideRemoteInstructions", os, "Java 11", "Apache Tomcat");
            String first = (String) ((Map<String, Object>) ((List<Map<String, Object>>) guide.get("records")).get(0).get("parsed")).get("text");
            // Only the Windows instructions begin with a download line, so the expectation flips
            // with the operating system.
            assertEquals("Windows".equals(os), first.contains("Download link:"), first);
        }
        // An unknown operating system is answered with an error.
        assertTrue(host.answer(CONFIGURATION, "getStartupGuideRemoteInstructions", "Solaris", "Java 11", "Apache Tomcat").containsKey("error"));
    }

    @Test
    @Order(4)
    void setupGuideIsNotOpenedOnceDisabledOrCompleted() throws Exception {
        // The shared host is taken over and the field cleared before anything can fail, so stop
        // never closes it a second time.
        Host first = host;
        host = null;
        // Disabling from the UI is stored both as a flag and as the guide state.
        assertEquals(true, first.request(GUIDE, "disableSetupGuide"));
        assertTrue(stored(first).contains("setup-guide.disabled-from-ui=true") && stored(first).contains("setup-guide.state=DISABLED_FROM_UI"));
        first.close();
        // The second host reuses the first one's rebel base and workspace and also disables the
        // guide by system property. The log later reports this as disabled from configuration.
        Host second = restart(first, "-Drebel.ide.setup_guide.disabled=true", "eclipse-project");
        try (second) {
            assertEquals(false, second.request(GUIDE, "shouldOpenSetupGuide"));
            // Enabling a project completes ENABLE_PROJECT by itself, unlike the explicit
            // completion tried in the first test.
            second.request(CONFIG + "enabledisable", "eclipse-project", true);
            assertEquals("COMPLETED", steps(second).get("ENABLE_PROJECT").get("state"));
            // Completing the last step sends this host's first guideModelUpdated notification,
            // with true as its parameter.
            second.request(GUIDE, "updateStepsOnStepCompleted", "RELOAD_CHANGES");
            assertEquals(List.of(true), ((Map<?, ?>) second.notifications(UPDATED).get(0)).get("params"), "the last step asks for the success panel");
        }
        assertTrue(Files.readString(first.rebelBase.resolve("jrebel-ide.log")).contains("disabled from configuration"));
        // The third host has no disabling property, so the guide stays closed only because it was
        // completed on the second host, as the log line shows.
        try (Host third = restart(first, null)) {
            assertEquals(false, third.request(GUIDE, "shouldOpenSetupGuide"));
            assertTrue(Files.readString(first.rebelBase.resolve("jrebel-ide.log")).contains("already completed"));
        }
    }
}
