/*
 * Runs two hosts on the plain folder: one with defaults, and one pointed at a temporary builds
 * folder through rebel.nightly.dir, where build writes agent zips. The support tests use the
 * default host to check log file listing, email validation and support tickets zipped into the
 * outbox. The nightly tests run in a fixed order on the second host: a cancelled switch, then a
 * full switch to a newer build. statesUntilEnd polls that host's download-state notifications,
 * which keep growing across both tests, so each caller passes the index where its own run starts.
 */
package org.zeroturnaround.vscode.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Support requests delivered to the outbox and the switch to a nightly agent build from a local folder. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@SuppressWarnings("unchecked")
class SupportNightlyTest {
    static final String SUPPORT = "org.zeroturnaround.vscode.config.supportrequestcommand";
    static final String ADVANCED = "org.zeroturnaround.vscode.config.advancedsettingscommand";
    static final String STATE = "org.zeroturnaround.vscode.config.nightlydownloadstate";
    /**
     * Temporary folder handed to the nightly host as rebel.nightly.dir; build writes its zips
     * here.
     */
    static Path builds;
    static Host plain;
    static Host nightly;

    @BeforeAll
    static void start() throws Exception {
        builds = Files.createTempDirectory("builds");
        plain = Host.start("plain-folder");
        // Only this host gets the property, so the plain host sees no builds at all.
        nightly = new Host(List.of("-Drebel.nightly.dir=" + builds), "plain-folder");
    }

    @AfterAll
    static void stop() throws Exception {
        plain.close();
        nightly.close();
    }

    @Test
    void logFilesAndTheirData() throws Exception {
        List<Map<String, Object>> files = (List<Map<String, Object>>) plain.request(SUPPORT, "getLogFiles");
        // At first only the IDE log is listed; the extension log written next becomes the second
        // entry.
        assertEquals(List.of("jrebel-ide.log"), files.stream().map(f -> f.get("baseName")).collect(Collectors.toList()));
        Path ext = Files.writeString(plain.rebelBase.resolve("jrebel-vscode-extension.log"), "twelve bytes");
        files = (List<Map<String, Object>>) plain.request(SUPPORT, "getLogFiles");
        assertEquals(2, files.size());
        // "twelve bytes" is 12 characters of ASCII, hence a size of "12 bytes"; the entry must
        // hold exactly these three keys.
        assertEquals(Map.of("fullName", ext.toString(), "baseName", ext.getFileName().toString(), "size", "12 bytes"), files.get(1));

        // Asking for a listed file returns the same map as its list entry, while a directory or a
        // missing file gives null.
        assertEquals(files.get(0), plain.request(SUPPORT, "getLogFileData", files.get(0).get("fullName")));
        assertNull(plain.request(SUPPORT, "getLogFileData", plain.rebelBase.toString()));
        assertNull(plain.request(SUPPORT, "getLogFileData", plain.rebelBase.resolve("none.log").toString()));
    }

    @Test
    void emailValidation() throws Exception {
        assertEquals(true, plain.request(SUPPORT, "validateEmail", "me@example.com"));
        assertEquals(true, plain.request(SUPPORT, "validateEmail", "first.last@mail.example.org"));
        assertEquals(false, plain.request(SUPPORT, "validateEmail", "me@"));
        assertEquals(false, plain.request(SUPPORT, "validateEmail", "me example.com"));
    }

    @Test
    void supportTicketGoesToTheOutbox() throws Exception {
        Path log = plain.rebelBase.resolve("jrebel-ide.log");
        Path notes = Files.writeString(plain.dir.resolve("notes.txt"), "steps");
        // Attachments are one log under rebelBase and one file outside it; both land under files/
        // by their base name.
        assertEquals(true, plain.request(SUPPORT, "sendSupportTicket", "Reload fails", "me@example.com", List.of(log.toString(), notes.toString())));
        File[] outbox = plain.rebelBase.resolve("support-outbox").toFile().listFiles();
        assertEquals(1, outbox.length);
        try (ZipFile zip = new ZipFile(outbox[0])) {
            String request = new String(zip.getInputStream(zip.getEntry("request.txt")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(request.contains("Email: me@example.com") && request.contains("Reload fails"), request);
            assertNotNull(zip.getEntry("files/jrebel-ide.log"));
            assertEquals("steps", new String(zip.getInputStream(zip.getEntry("files/notes.txt")).readAllBytes(), StandardCharsets.UTF_8));
        }
        // One missing attachment makes the whole request fail, and no second zip is written.
        assertEquals(false, plain.request(SUPPORT, "sendSupportTicket", "Again", "me@example.com", List.of(log.toString(), "/no/such.log")));
        assertEquals(1, plain.rebelBase.resolve("support-outbox").toFile().listFiles().length);
    }

    static Map<String, Object> advanced(Host host) throws Exception {
        // The cast sends null as a single argument; a bare null would be taken as the varargs
        // array itself.
        return (Map<String, Object>) host.request(ADVANCED, "getAdvancedSettings", (Object) null);
    }

    @Test
    void withoutBuildTheNightlyButtonIsDisabled() throws Exception {
        Map<String, Object> s = advanced(plain);
        assertEquals(false, s.get("downloadNightlyButtonEnabled"));
        // With no build found, the tooltip points the user at the property.
        assertTrue(((String) s.get("downloadNightlyButtonTooltip")).contains("rebel.nightly.dir"));
        assertEquals("Switch to nightly build", s.get("downloadNightlyButtonLabel"));
        s = (Map<String, Object>) plain.request(ADVANCED, "switchToNightly");
        assertEquals(false, s.get("downloadNightlyButtonEnabled"));
        // A switch without builds keeps the bundled agent and sends no download states.
        assertEquals(true, s.get("useBundled"));
        assertTrue(plain.notifications(STATE).isEmpty());
    }

    /** A build zip holding jrebel/jrebel.jar and {@code files} small files. */
    static Path build(String name, int files, long modified) throws Exception {
        // The zip is named after the build, and the extraction folder is named after the zip.
        Path zip = builds.resolve(name);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("jrebel/jrebel.jar"));
            // The jar holds the zip name, so each build's jar content differs.
            out.write(name.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < files; i++) {
                // Empty entries; their count sets how long extraction takes.
                out.putNextEntry(new ZipEntry("jrebel/lib/f" + i));
            }
        }
        // The modification time decides which build is newest: nightly-2 at 1_000_000_100_000 ms
        // is 100 seconds newer than big.zip. setLastModified returns false on failure.
        assertTrue(zip.toFile().setLastModified(modified));
        return zip;
    }

    /** The download states the client received from {@code from} on, once one ends the download. */
    static List<Object> statesUntilEnd(int from) throws Exception {
        // Up to 600 polls at 50 ms each, about 30 seconds, before giving up.
        for (int i = 0; i < 600; i++) {
            List<Object> states = nightly.notifications(STATE).stream()
                .map(n -> ((List<Object>) ((Map<String, Object>) n).get("params")).get(0)).collect(Collectors.toList());
            // Drops states from earlier runs, since the notification list on the shared host only
            // grows.
            states = states.subList(from, states.size());
            if (states.contains("Complete") || states.contains("Cancelled") || states.contains("Error")) {
                return states;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the download did not end: " + nightly.notifications(STATE));
    }

    @Test
    @Order(1)
    void cancelDuringDownload() throws Exception {
        // many entries make the extraction take long enough to cancel it
        build("big.zip", 30000, 1_000_000_000_000L);
        // The tooltip names the newest build in the folder, here big.
        assertTrue(advanced(nightly).get("downloadNightlyButtonTooltip").toString().contains("big"));
        nightly.request(ADVANCED, "switchToNightly");
        // Waits up to 600 × 5 ms, about 3 seconds, for Extracting; if it never shows up, the
        // cancel is still sent.
        for (int i = 0; i < 600 && !nightly.notifications(STATE).toString().contains("Extracting"); i++) {
            Thread.sleep(5);
        }
        assertEquals("ok", nightly.request(ADVANCED, "cancelSwitchToNightly"));
        assertEquals(List.of("Starting", "Checking latest version", "Downloading", "Extracting", "Cancelled"), statesUntilEnd(0));
        Map<String, Object> s = advanced(nightly);
        assertEquals(true, s.get("useBundled"));
        assertNull(s.get("customAgentPath"));
        assertEquals(true, s.get("downloadNightlyButtonEnabled"));
        // No partly extracted folder may be left under nightly/big after the cancel.
        assertFalse(nightly.rebelBase.resolve("nightly/big").toFile().exists());
    }

    @Test
    @Order(2)
    void switchToTheNewestNightlyBuild() throws Exception {
        build("nightly-2.zip", 0, 1_000_000_100_000L);
        // Counts earlier states so that only this run's states are read.
        int from = nightly.notifications(STATE).size();
        Map<String, Object> s = (Map<String, Object>) nightly.request(ADVANCED, "switchToNightly");
        // The button is disabled as soon as the download starts.
        assertEquals(false, s.get("downloadNightlyButtonEnabled"));
        assertEquals(List.of("Starting", "Checking latest version", "Downloading", "Extracting", "Complete"), statesUntilEnd(from));

        s = advanced(nightly);
        // The build is extracted to nightly/<zip name without .zip>, and the agent path points at
        // its jrebel.jar.
        assertEquals(nightly.rebelBase.resolve("nightly/nightly-2/jrebel/jrebel.jar").toString(), s.get("customAgentPath"));
        assertEquals(false, s.get("useBundled"));
        assertEquals(false, s.get("downloadNightlyButtonEnabled"));
        assertEquals("The latest nightly build is already in use.", s.get("downloadNightlyButtonTooltip"));
        assertEquals("Update nightly build", s.get("downloadNightlyButtonLabel"));
        // nothing to cancel any more
        assertEquals("ok", nightly.request(ADVANCED, "cancelSwitchToNightly"));
        // Exactly five states for this run, from Starting to Complete; the late cancel added none.
        assertEquals(from + 5, nightly.notifications(STATE).size());
    }
}
