/*
 * Exercises remote-server management and remote sync through the remoting command of one shared
 * host, against an in-process RemoteServer on a free port that stores uploads under
 * host.dir/remote. Tests run in @Order and build on each other: order 1 leaves server 1 defined,
 * order 4 enables the project and does the first sync, order 5 leaves server 1 selected, order 6
 * starts from the classes stored by order 4, and order 7 closes the host itself. Confirm prompts
 * from the host are answered through clientAnswers from the mutable confirm flag, and
 * localhostAsked counts the localhost prompts.
 */
package org.zeroturnaround.vscode.e2e;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.zeroturnaround.vscode.remoteserver.RemoteServer;

/** Remote servers and remoting against the remote server stand-in (in-process). Tests run in order on one host. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@SuppressWarnings("unchecked")
class RemotingTest {
    static final String REMOTING = "org.zeroturnaround.vscode.config.remotingcommand";
    static final String P = "eclipse-project";
    /**
     * Raised by the localhost-confirm answer, so its value is the number of times the host asked.
     */
    static final AtomicInteger localhostAsked = new AtomicInteger();
    static Host host;
    static RemoteServer server;
    static Path project;
    /**
     * Directory on the remote side that holds the project's demo package after a sync; the sync
     * tests wait on files here.
     */
    static Path stored;
    static String url;
    /**
     * Answer given to both confirm prompts; order 1 sets it to false for the declined paths and
     * back to true before it ends.
     */
    static boolean confirm = true;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(P);
        // Port 0 lets the system pick a free port, which getPort then reports for url.
        server = new RemoteServer(0, host.dir.resolve("remote"), null);
        url = "http://127.0.0.1:" + server.getPort() + "/";
        project = host.folders.get(0);
        stored = host.dir.resolve("remote/" + P + "/classes/demo");
        // A second class is added so the first sync uploads two class files and order 6 has one to
        // delete.
        Files.writeString(project.resolve("src/demo/Two.java"), "package demo;\npublic class Two {}\n");
        // incrementAndGet() is always above zero, so this answer counts the prompt and then
        // returns confirm.
        host.clientAnswers.put("jrebel-vscode.confirmLocalhostUrl", a -> localhostAsked.incrementAndGet() > 0 && confirm);
        host.clientAnswers.put("jrebel-vscode.confirmDeleteRemoteServer", a -> confirm);
        // The client-ready call is made before any test reads host.notifications.
        assertEquals(true, host.request("org.zeroturnaround.vscode.config.clientreadyfornotifications"));
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        // host is null here when order 7 has already closed it, which avoids closing it twice.
        if (host != null) {
            host.close();
        }
    }

    /**
     * HashMap is needed because Map.of rejects null and the id is null for a new server, so id is
     * put afterwards; the name is "s" plus the id, e.g. "snull" when adding.
     */
    static Map<String, Object> form(Object id, String url, boolean password, boolean basic) {
        Map<String, Object> form = new HashMap<>(Map.of("name", "s" + id, "url", url, "useServerAuthentication", password,
                "useHttpBasicAuthentication", basic, "httpBasicAuthenticationPassword", "pw"));
        form.put("id", id);
        return form;
    }

    static Object remoting(Object... arguments) throws Exception {
        return host.request(REMOTING, arguments);
    }

    /**
     * Ids come back as Number, e.g. 1.0 as a double, so intValue makes them comparable with
     * List.of(1).
     */
    static List<Object> ids(Object servers) {
        return ((List<Map<String, Object>>) servers).stream().map(s -> ((Number) s.get("id")).intValue()).collect(Collectors.toList());
    }

    /**
     * Polls up to 200 times at 100 ms, about 20 seconds, then asserts once more so a timeout fails
     * with the condition still false.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A missing file reads as an empty array so comparisons fail instead of throwing; IO errors
     * are rethrown unchecked so read works inside BooleanSupplier lambdas.
     */
    static byte[] read(Path file) {
        try {
            return Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends a full project configuration with remoting on and the given server selection; a Map
     * answer yields its remotingConf part, and any other answer, an error message, is wrapped as
     * error so callers read get("error").
     */
    static Map<String, Object> conf(String selection, List<Integer> ids) throws Exception {
        Map<String, Object> remoting = Map.of("serverSelection", selection, "selectedServerIds", ids, "deleteFilesOnSync", true);
        Object answer = host.request("org.zeroturnaround.vscode.config.configurationcommand", "updateJRebelProjectConfiguration", P,
                Map.of("isJRebelProject", true, "isJRebelRemotingProject", true, "useRelativePaths", false,
                        "isIdeRebelXmlGenerationType", true, "hasCustomXmlDirectory", false, "remotingConf", remoting));
        return answer instanceof Map ? (Map<String, Object>) ((Map<String, Object>) answer).get("remotingConf") : Map.of("error", answer);
    }

    @Test
    @Order(1)
    void addEditAndDeleteServers() throws Exception {
        // On a fresh host no servers exist; a URL without a scheme is malformed, and both server
        // authentication without settings and basic authentication with a user but no password
        // report missing security settings.
        assertEquals(List.of(), remoting("getInstanceServers"));
        assertEquals(false, remoting("isAnyRemoteServerDefined"));
        assertEquals("Malformed URL", remoting("addRemoteServerConfiguration", form(null, "localhost:8080", false, false)));
        assertEquals("Server security settings are missing!", remoting("addRemoteServerConfiguration", form(null, "http://a.example/", true, false)));
        assertEquals("Server security settings are missing!", remoting("addRemoteServerConfiguration", Map.of("url", "http://a.example/",
                "useServerAuthentication", false, "useHttpBasicAuthentication", true, "httpBasicAuthenticationUser", "u")));
        assertEquals(List.of(1), ids(remoting("addRemoteServerConfiguration", form(null, url, false, false))));
        assertEquals(1, localhostAsked.get());
        // The same URL upper-cased counts as a duplicate, yet it still raised the localhost
        // prompt.
        assertTrue(((String) remoting("addRemoteServerConfiguration", form(null, url.toUpperCase(), false, false))).contains("already exists"));
        confirm = false;
        // With confirm false the localhost prompt is declined, the add answers an empty string and
        // stores nothing, so the next server still gets id 2.
        assertEquals("", remoting("addRemoteServerConfiguration", form(null, "http://localhost:9/", false, false)), "declined");
        assertEquals(List.of(1, 2), ids(remoting("addRemoteServerConfiguration", form(null, "http://b.example:9/", false, false))));
        // The count of 3 comes from the first add, the upper-cased duplicate and localhost:9;
        // b.example raised no prompt.
        assertEquals(3, localhostAsked.get(), "only localhost URLs ask");
        assertEquals(true, remoting("isAnyRemoteServerDefined"));

        // With sync off for server 2, only server 1 is sync-enabled; the bulk call then answers
        // with the known id 2 and skips 7.
        assertEquals(false, ((Map<String, Object>) remoting("setRemoteServerSyncEnabled", 2, false)).get("syncEnabled"));
        assertEquals(List.of(1), ids(remoting("getSyncEnabledInstanceServers")));
        assertEquals(List.of(2), ids(remoting("setRemoteServerSyncEnabledForAll", List.of(2, 7), true)), "unknown id 7 skipped");
        // The bulk change is checked on disk, where keys are "<id>.syncEnabled" and "=" is escaped
        // as "\=".
        String stored = Files.readString(host.dir.resolve("workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings/com.talnolio.vscode.jrebel.eclipse.storage.prefs"));
        assertTrue(stored.contains("2.syncEnabled\\=true"), "saved");
        assertEquals(List.of(1, 2), ids(remoting("getSyncEnabledInstanceServers")));
        // Editing answers the whole list, whose second entry carries the new URL; an unknown id 9
        // answers Unexpected error.
        List<Map<String, Object>> edited = (List<Map<String, Object>>) remoting("editRemoteServerConfiguration", form(2, "http://c.example/", false, false));
        assertEquals("http://c.example/", edited.get(1).get("url"));
        assertEquals("Unexpected error", remoting("editRemoteServerConfiguration", form(9, "http://d.example/", false, false)));

        // Delete asks first: declined, it answers false and both servers remain; accepted, it
        // answers the remaining list.
        assertEquals(false, remoting("deleteRemoteServerConfiguration", 2), "no keeps it");
        assertEquals(List.of(1, 2), ids(remoting("getInstanceServers")));
        confirm = true;
        assertEquals(List.of(1), ids(remoting("deleteRemoteServerConfiguration", 2)));
    }

    @Test
    @Order(2)
    void testConnection() throws Exception {
        // The port is bound and released at once, so down points at a port with nothing listening.
        String down;
        try (ServerSocket socket = new ServerSocket(0)) {
            down = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        List<Object> finished = new ArrayList<>();
        // Each test call answers true at once and reports later through response notifications;
        // only params whose third entry is true are kept, and because notifications accumulate,
        // the expected count is 1 after the first target and 2 after the second.
        for (String target : List.of(url, down)) {
            assertEquals(true, remoting("testRemoteServerConnection", form(null, target, false, false)));
            await(() -> {
                // Cleared on every poll because notifications returns everything received so far.
                finished.clear();
                host.notifications("jrebel-vscode.testRemoteServerConnectionResponse").stream().map(n -> (List<Object>) ((Map<String, Object>) n).get("params"))
                        .filter(p -> p.get(2).equals(true)).forEach(finished::add);
                return finished.size() == (target.equals(url) ? 1 : 2);
            });
        }
        // The kept params are message, success flag and the filtered true: the live server reports
        // version 1.0, while the closed port reports a failure.
        assertEquals(List.of("Connection to " + url + " succeeded, remote server version 1.0.", true, true), finished.get(0));
        assertEquals(false, ((List<Object>) finished.get(1)).get(1));
        assertTrue(((List<Object>) finished.get(1)).get(0).toString().startsWith("Connection to " + down + " failed"));
        // "http//x" lacks "://" and is rejected at once rather than tested.
        assertEquals("Malformed URL", remoting("testRemoteServerConnection", form(null, "http//x", false, false)));
    }

    @Test
    @Order(3)
    void synchronizeOnBuildSetting() throws Exception {
        // Sync on build starts off and the setter answers the new value; it is set back to false
        // so order 6 starts with it off.
        assertEquals(false, remoting("getSynchronizeOnBuildGlobal"));
        assertEquals(true, remoting("setSynchronizeOnBuildGlobal", true));
        assertEquals(true, remoting("getSynchronizeOnBuildGlobal"));
        assertEquals(false, remoting("setSynchronizeOnBuildGlobal", false));
    }

    @Test
    @Order(4)
    void enableRemotingAndSync() throws Exception {
        // Before the project is enabled, remoting is unavailable: enabling remoting is refused
        // with a message, and a sync reports that support is disabled.
        assertEquals(false, remoting("isRemotingAvailableForProjects"));
        Map<String, Object> refused = (Map<String, Object>) remoting("updateRemotingEnablement", P, true);
        assertTrue(((String) refused.get("message")).contains("because JRebel is disabled"));
        assertTrue(((String) remoting("remoteSyncProject", P)).contains("remote server support is disabled"));
        // Enabling the project makes remoting available, but no project is ready for sync until
        // remoting is switched on for it.
        assertEquals(true, host.request("org.zeroturnaround.vscode.config.enabledisable", P, true));
        assertEquals(true, remoting("isRemotingAvailableForProjects"));
        assertEquals(false, remoting("isAnyProjectReadyForRemoteSync"));

        // Switching remoting on writes src/rebel-remote.xml with the project name as id and adds
        // the remoting nature to .project.
        Map<String, Object> enabled = (Map<String, Object>) remoting("updateRemotingEnablement", P, true);
        assertEquals(true, enabled.get("isJRebelRemotingProject"));
        assertTrue(Files.readString(project.resolve("src/rebel-remote.xml")).contains("<id>" + P + "</id>"));
        assertTrue(Files.readString(project.resolve(".project")).contains("org.zeroturnaround.eclipse.remoting.remotingNature"));
        assertEquals(true, remoting("isAnyProjectReadyForRemoteSync"));

        // The build produces the bin classes first; the sync uploads in the background, so the
        // test waits for both files.
        host.request("host.build");
        assertEquals(true, remoting("remoteSyncProject", P));
        await(() -> Files.exists(stored.resolve("Two.class")) && Files.exists(stored.resolve("Hello.class")));
        // The uploaded Hello.class must equal the built one; ISO_8859_1 maps each byte to one
        // char, so the binary can be searched for the compile-error text.
        assertArrayEquals(read(project.resolve("bin/demo/Hello.class")), read(stored.resolve("Hello.class")));
        assertFalse(new String(read(stored.resolve("Hello.class")), StandardCharsets.ISO_8859_1).contains("Unresolved compilation"),
                "compiled against the JDK of the JRE container");
        assertEquals(true, remoting("remoteSyncAll"));
    }

    @Test
    @Order(5)
    void projectRemotingConfiguration() throws Exception {
        // EXPLICIT_INSTANCE with no ids is refused; with id 1 the ids and count come back as
        // doubles, hence 1.0.
        assertEquals("At least one server has to be selected.", conf("EXPLICIT_INSTANCE", List.of()).get("error"));
        Map<String, Object> explicit = conf("EXPLICIT_INSTANCE", List.of(1));
        assertEquals(List.of(1.0), explicit.get("selectedServerIds"));
        assertEquals(1.0, explicit.get("numServers"));
        assertEquals(true, explicit.get("deleteFilesOnSync"));
        assertEquals("INSTANCE", conf("INSTANCE", List.of()).get("serverSelection"));
        // OFF gives zero servers and leaves no project ready; selecting server 1 again restores
        // readiness and keeps it selected for the next test.
        assertEquals(0.0, conf("OFF", List.of()).get("numServers"));
        assertEquals(false, remoting("isAnyProjectReadyForRemoteSync"));
        assertEquals("EXPLICIT_INSTANCE", conf("EXPLICIT_INSTANCE", List.of(1)).get("serverSelection"));
        assertEquals(true, remoting("isAnyProjectReadyForRemoteSync"));
    }

    @Test
    @Order(6)
    void syncOnBuildUploadsChangesAndDeletes() throws Exception {
        // With sync on build off, a build with changed source must leave the stored Hello.class as
        // it was; the fixed 1.5 s sleep gives any upload time to appear.
        byte[] before = read(stored.resolve("Hello.class"));
        Files.writeString(project.resolve("src/demo/Hello.java"), "package demo;\npublic class Hello { int a; }\n");
        host.request("host.build");
        Thread.sleep(1500);
        assertArrayEquals(before, read(stored.resolve("Hello.class")), "sync on build is off");

        // After sync on build is turned on, the remote Two.class is overwritten with "stale"
        // before a build that changes only Hello; once Hello matches, Two still reading "stale"
        // shows that only changed class files are uploaded.
        remoting("setSynchronizeOnBuildGlobal", true);
        Files.writeString(stored.resolve("Two.class"), "stale");
        Files.writeString(project.resolve("src/demo/Hello.java"), "package demo;\npublic class Hello { long b; }\n");
        host.request("host.build");
        await(() -> Arrays.equals(read(project.resolve("bin/demo/Hello.class")), read(stored.resolve("Hello.class"))));
        assertEquals("stale", Files.readString(stored.resolve("Two.class")), "unchanged file not uploaded");

        // Removing Two's source and class and then building must delete Two.class remotely, in
        // line with deleteFilesOnSync set to true by conf.
        Files.delete(project.resolve("src/demo/Two.java"));
        Files.delete(project.resolve("bin/demo/Two.class")); // the host's build leaves classes of removed sources behind
        host.request("host.build");
        await(() -> !Files.exists(stored.resolve("Two.class")));
    }

    @Test
    @Order(7)
    void brokenRebelRemoteXmlGivesMarkerAndConsoleError() throws Exception {
        // A truncated rebel-remote.xml must make the build log an ERROR console message naming the
        // file.
        Files.writeString(project.resolve("src/rebel-remote.xml"), "<rebel-remote><id>");
        host.request("host.build");
        await(() -> host.notifications("org.zeroturnaround.vscode.config.consolelogmessage").stream()
                .map(n -> ((List<Map<String, Object>>) ((Map<String, Object>) n).get("params")).get(0))
                .anyMatch(m -> "ERROR".equals(m.get("level")) && m.get("message").toString().contains("rebel-remote.xml")));
        // The marker is read from the project's .markers file after the host closes; host is
        // nulled so stop skips it.
        Path markers = host.dir.resolve("workspace/.metadata/.plugins/org.eclipse.core.resources/.projects/" + P + "/.markers");
        host.close();
        host = null;
        // ISO_8859_1 keeps each byte as one char, so the binary markers file can be searched as
        // text.
        String saved = new String(Files.readAllBytes(markers), StandardCharsets.ISO_8859_1);
        assertTrue(saved.contains("org.zeroturnaround.eclipse.remoting.rebelRemotingProblem"), "the marker saved with the workspace");
        assertTrue(saved.contains("rebel-remote.xml: XML document structures"), saved);
    }
}
