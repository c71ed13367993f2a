/*
 * Starts one shared host over two fixture folders before all tests and closes it after the last
 * one. Each test sends commands through that host and checks the answers, the host log and the
 * notifications collected for the client. Notifications pile up on the shared host across tests,
 * so the notification test reads only messages that match its own pattern. One test also relies on
 * the folders keeping the order given at start.
 */
package org.zeroturnaround.vscode.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The host starts the bundle, imports folders and answers the editor's commands. */
class StartTest {
    static final String CONFIGURATION = "org.zeroturnaround.vscode.config.configurationcommand";
    static final String NOTIFICATION = "org.zeroturnaround.vscode.config.notification";
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // The order matters: the project test expects index 0 to be the Eclipse project and index
        // 1 the plain folder.
        host = Host.start("eclipse-project", "plain-folder");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @Test
    void bundleStartsAndHoldsNotificationsUntilClientIsReady() throws Exception {
        assertEquals("returning string", host.request(CONFIGURATION, "returnString"));
        assertFalse(host.log().contains("BundleException"), host.log());
        raise("queued 1");
        raise("queued 2");
        assertTrue(host.notifications(NOTIFICATION).isEmpty(), "nothing goes out before the client is ready");

        assertEquals(true, host.request("org.zeroturnaround.vscode.config.clientreadyfornotifications"));
        assertEquals(List.of("queued 1", "queued 2"), notified(), "the queue goes out in order");
        raise("direct 3");
        assertEquals(List.of("queued 1", "queued 2", "direct 3"), notified(), "later ones go straight out");
        // This count is taken after the queue went out, so the second ready request can be checked
        // against it.
        int flushed = host.notifications(NOTIFICATION).size();

        // A second ready signal must not send the queued messages again.
        assertEquals(true, host.request("org.zeroturnaround.vscode.config.clientreadyfornotifications"));
        assertEquals(flushed, host.notifications(NOTIFICATION).size(), "the queue is flushed once");
    }

    private static void raise(String text) throws Exception {
        // The text goes in wrapped in paragraph tags, but notified compares the bare text, so the
        // assertions expect the tags to be gone from what reaches the client.
        host.request("org.zeroturnaround.vscode.config.setupguidecommand", "handleGlobalNotification", Map.of("message", "<p>" + text + "</p>"), "s");
    }

    private static List<Object> notified() {
        // Takes params[0].message from each notification; matches needs the whole string to fit,
        // so "queued 1" is kept and any other message on the same method drops out.
        return host.notifications(NOTIFICATION).stream().map(n -> ((Map<?, ?>) ((List<?>) ((Map<?, ?>) n).get("params")).get(0)).get("message"))
                .filter(m -> ((String) m).matches("(queued|direct) \\d")).collect(Collectors.toList());
    }

    @Test
    void configurationCommandAnswers() throws Exception {
        assertEquals(false, host.request(CONFIGURATION, "returnBoolean"));
        // answer gives the whole reply map, whose error reads as the command id plus " failed: "
        // and the thrown message.
        assertEquals(CONFIGURATION + " failed: custom RTE", host.answer(CONFIGURATION, "throwRuntimeException").get("error"));
        // An unknown subcommand comes back as a normal result string, not as an error.
        assertTrue(((String) host.request(CONFIGURATION, "noSuchThing")).contains("Unknown subcommand"));
        assertEquals(CONFIGURATION + " failed: subCommand is missing", host.answer(CONFIGURATION).get("error"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void availableProjectsOfEclipseProjectAndPlainFolder() throws Exception {
        List<String> uris = host.folders.stream().map(f -> f.toUri().toString()).collect(Collectors.toList());
        List<Map<String, Object>> projects = (List<Map<String, Object>>) host.request(CONFIGURATION, "getAvailableProjects", uris);

        assertEquals(List.of("eclipse-project", "plain-folder"), projects.stream().map(p -> p.get("displayName")).collect(Collectors.toList()));
        assertEquals("eclipse-project", projects.get(0).get("name"));
        // Only the plain folder gets a generated name with a suffix, while its displayName stays
        // the bare folder name.
        assertTrue(((String) projects.get(1).get("name")).startsWith("plain-folder_"), "the invisible project of the plain folder");
        assertEquals(host.folders.get(1).toFile().toURI().toString(), projects.get(1).get("projectFolderUri"));
    }
}
