/*
 * Checks the advanced-settings, configuration and properties commands of a host, including what
 * survives a restart and what lands in files under rebelBase. Most tests share one host started
 * without projects. The restart test builds its own two hosts, the second pointed at the first's
 * rebel.base and the same user.home, so settings written by the first must be read back by the
 * second. agent writes a minimal jar whose manifest carries the version, with an optional native
 * library beside it, for the copy and agent-path commands to inspect.
 */
package org.zeroturnaround.vscode.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Settings, logging, agent selection and the small configuration commands. */
class SettingsTest {
    static final String CONFIGURATION = "org.zeroturnaround.vscode.config.configurationcommand";
    static final String ADVANCED = "org.zeroturnaround.vscode.config.advancedsettingscommand";
    static final String PROPERTIES = "org.zeroturnaround.vscode.config.properties.";
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** A fake agent: jrebel.jar with an Implementation-Version and, if asked, lib/ with the native library. */
    static Path agent(Path dir, String version, boolean lib) throws Exception {
        Files.createDirectories(dir);
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        // The jar holds only the manifest; the stream is closed at once so the file is complete on
        // disk.
        new JarOutputStream(Files.newOutputStream(dir.resolve("jrebel.jar")), m).close();
        if (lib) {
            // The file name comes from mapLibraryName, e.g. libjrebel64.so on Linux, and the
            // content is the version so tests can tell copies apart.
            Files.writeString(Files.createDirectories(dir.resolve("lib")).resolve(System.mapLibraryName("jrebel64")), version);
        }
        return dir.resolve("jrebel.jar");
    }

    static Map<?, ?> advanced(Host h, Object... args) throws Exception {
        return (Map<?, ?>) h.request(ADVANCED, args);
    }

    /**
     * Logging values sit nested under loggingSettingsData in the full settings map.
     */
    static Object logging(Map<?, ?> settings, String key) {
        return ((Map<?, ?>) settings.get("loggingSettingsData")).get(key);
    }

    @Test
    void advancedSettingsAreKeptThroughARestart() throws Exception {
        // Both hosts get the same fresh user.home, so the second sees what the first saved there
        // and nothing from other runs.
        String home = "-Duser.home=" + Files.createTempDirectory("home");
        Host first = new Host(List.of(home));
        Path jar = agent(first.dir.resolve("agent"), "2024.1.0", true);
        String lib = first.dir.resolve("agent/lib/" + System.mapLibraryName("jrebel64")).toString();
        try {
            // The first read takes the agent jar and reports its manifest version as the bundled
            // version, with the bundled agent in use, consent NOT_ASKED and level info.
            Map<?, ?> s = advanced(first, "getAdvancedSettings", jar.toString());
            assertEquals(first.rebelBase.toString(), s.get("configurationFolder"));
            assertEquals("2024.1.0", s.get("bundledJRebelJarVersion"));
            assertEquals(true, s.get("useBundled"));
            assertEquals("NOT_ASKED", s.get("metricsConsentState"));
            assertEquals("info", logging(s, "currentLevelValue"));
            assertEquals(first.rebelBase.resolve("jrebel-ide.log").toString(), advanced(first, "getLoggingSettings").get("logFilePath"));

            assertEquals(false, advanced(first, "enablePerformanceLogging", false).get("performanceLoggingEnabled"));
            assertEquals(true, advanced(first, "enablePerformanceLogging", true).get("performanceLoggingEnabled"));
            // Levels are accepted in any case and answered in lower case, so WARN becomes warn; an
            // unknown level answers an error instead of a settings map, hence answer().
            assertEquals("trace", advanced(first, "setLoggingLevel", "trace").get("currentLevelValue"));
            assertEquals("warn", advanced(first, "setLoggingLevel", "WARN").get("currentLevelValue"));
            assertEquals("Unknown log level: loud", first.answer(ADVANCED, "setLoggingLevel", "loud").get("error"));
            assertEquals(false, advanced(first, "setUseBundledAgent", false).get("useBundled"));
            // Pointing the custom path at the jar also fills customNativeAgentPath with the lib
            // file beside it; the native library itself is accepted as the custom path too.
            s = advanced(first, "setCustomAgentPath", jar.toString());
            assertEquals(jar.toString(), s.get("customAgentPath"));
            assertEquals(lib, s.get("customNativeAgentPath"));
            assertEquals("2024.1.0", s.get("bundledJRebelJarVersion"), "the bundled version is remembered");
            assertEquals(lib, advanced(first, "setCustomAgentPath", lib).get("customAgentPath"));
            assertEquals("ACCEPTED", advanced(first, "setMetricsConsentState", "ACCEPTED").get("metricsConsentState"));
            assertEquals("DECLINED", advanced(first, "setMetricsConsentState", "DECLINED").get("metricsConsentState"));
            // An unrecognised consent value leaves the last state, DECLINED, in place.
            assertEquals("DECLINED", advanced(first, "setMetricsConsentState", "maybe").get("metricsConsentState"));
        } finally {
            // Closing in finally stops the first host even after a failed assertion, before the
            // second one starts.
            first.close();
        }

        // The cast to Object passes null as one argument rather than as a null varargs array.
        try (Host second = new Host(List.of("-Drebel.base=" + first.rebelBase, home))) {
            Map<?, ?> s = advanced(second, "getAdvancedSettings", (Object) null);
            assertEquals(first.rebelBase.toString(), s.get("configurationFolder"));
            // Each value set last in the first host comes back: warn, performance logging on, the
            // custom agent and DECLINED.
            assertEquals("warn", logging(s, "currentLevelValue"));
            assertEquals(true, logging(s, "performanceLoggingEnabled"));
            assertEquals(false, s.get("useBundled"));
            assertEquals(lib, s.get("customAgentPath"));
            assertEquals(lib, s.get("customNativeAgentPath"));
            assertEquals("DECLINED", s.get("metricsConsentState"));
        }
    }

    @Test
    void smallConfigurationCommands() throws Exception {
        // setFrontendVersions answers success for any pair and a fixed message when only one
        // argument is given; sendServersCount accepts 0, while a string count fails through the
        // generic command error.
        assertEquals(host.rebelBase.toString(), host.request(CONFIGURATION, "getRebelBase"));
        assertEquals("success", host.request(CONFIGURATION, "setFrontendVersions", "1.2.3", "1.90.0"));
        assertEquals("success", host.request(CONFIGURATION, "setFrontendVersions", "1.3.0", "1.91.1"));
        assertEquals("setFrontendVersions failed: missing required arguments", host.request(CONFIGURATION, "setFrontendVersions", "1.3.0"));
        assertEquals(true, host.request(CONFIGURATION, "sendServersCount", 3));
        assertEquals(true, host.request(CONFIGURATION, "sendServersCount", 0));
        assertTrue(((String) host.answer(CONFIGURATION, "sendServersCount", "three").get("error")).startsWith(CONFIGURATION + " failed"));

        // Each accepted rating appends a tab-separated line whose second field is the rating;
        // "great" fails to parse, so the file holds exactly the lines for 8 and 10.
        assertEquals("success", host.request(CONFIGURATION, "submitNpsRating", "8"));
        assertEquals("success", host.request(CONFIGURATION, "submitNpsRating", "10"));
        assertTrue(((String) host.request(CONFIGURATION, "submitNpsRating", "great")).startsWith("submitNpsRating failed: java.lang.NumberFormatException"));
        List<String> ratings = Files.readAllLines(host.rebelBase.resolve("nps-ratings.txt"));
        assertEquals(List.of("8", "10"), List.of(ratings.get(0).split("\t")[1], ratings.get(1).split("\t")[1]));
        assertEquals(2, ratings.size());
    }

    @Test
    void bundledAgentIsCopiedOncePerVersion() throws Exception {
        // The copy target under rebelBase holds the jar, its lib folder and a file with the copied
        // version.
        Path target = host.rebelBase.resolve(".vscode_temp/copiedBundledAgent");
        assertEquals("success", host.request(CONFIGURATION, "copyBundledAgentToRebelbase", agent(host.dir.resolve("a1"), "1.0", true).toString()));
        assertEquals("1.0", Files.readString(target.resolve("lib").resolve(System.mapLibraryName("jrebel64"))));
        // Deleting the jar after the first copy shows that a second copy of version 1.0 is
        // skipped, because the jar stays missing.
        Files.delete(target.resolve("jrebel.jar"));
        assertEquals("success", host.request(CONFIGURATION, "copyBundledAgentToRebelbase", agent(host.dir.resolve("a1"), "1.0", true).toString()));
        assertFalse(Files.exists(target.resolve("jrebel.jar")), "the same version is not copied again");

        // A new version is copied again, replacing the library content and the stored version.
        assertEquals("success", host.request(CONFIGURATION, "copyBundledAgentToRebelbase", agent(host.dir.resolve("a2"), "2.0", true).toString()));
        assertTrue(Files.exists(target.resolve("jrebel.jar")));
        assertEquals("2.0", Files.readString(target.resolve("lib").resolve(System.mapLibraryName("jrebel64"))));
        assertEquals("2.0", Files.readString(target.resolve("copiedBundledAgentImplementationVersion.txt")));

        // An agent without lib/ fails with FileNotFoundException, and a call with no path gives
        // the missing-arguments message.
        String failed = (String) host.request(CONFIGURATION, "copyBundledAgentToRebelbase", agent(host.dir.resolve("a3"), "3.0", false).toString());
        assertTrue(failed.startsWith("copyBundledAgentToRebelbase failed: java.io.FileNotFoundException"), failed);
        assertEquals("copyBundledAgentToRebelbase failed: missing required arguments", host.request(CONFIGURATION, "copyBundledAgentToRebelbase"));
    }

    @Test
    void timeSavedIsRoundedToHoursAndANewAverageIsStored() throws Exception {
        long now = System.currentTimeMillis();
        long day = 86_400_000L;
        Files.createDirectories(host.rebelBase.resolve("stats"));
        // Redeploys lie 1, 2, 100 and 400 days back and one remote sync 1 day back; the sync is
        // counted with them, which is how 30 days gives 3.
        Files.writeString(host.rebelBase.resolve("stats/redeploys.txt"), (now - day) + "\n" + (now - 2 * day) + "\n" + (now - 100 * day) + "\n" + (now - 400 * day) + "\n");
        Files.writeString(host.rebelBase.resolve("stats/remote-syncs.txt"), (now - day) + "\n");
        // 3 events in 30 days, 4 in 365, 5 in all; hours are rounded half up
        assertEquals(Map.of("avgRedeployTime", "1500", "redeployCount", "3", "timeSavedHours", "1"), host.request(CONFIGURATION, "getTimeSavedStatistics", 1500, 30));
        // Hours equal count times average read as seconds: 3 × 1500 = 4500 s ≈ 1.25 h gave 1
        // above, and 4 × 1500 = 6000 s ≈ 1.67 h gives 2 here, where an average of 0 keeps the
        // stored 1500.
        assertEquals(Map.of("avgRedeployTime", "1500", "redeployCount", "4", "timeSavedHours", "2"), host.request(CONFIGURATION, "getTimeSavedStatistics", 0, 365));
        // 3 × 600 = 1800 s is exactly 0.5 h, which rounds half up to 1; 600 replaces the stored
        // average.
        assertEquals(Map.of("avgRedeployTime", "600", "redeployCount", "3", "timeSavedHours", "1"), host.request(CONFIGURATION, "getTimeSavedStatistics", 600, 30));
        // An average of 1 keeps 600 and a period of 7 counts all 5 events: 5 × 600 = 3000 s ≈ 0.83
        // h gives 1.
        assertEquals(Map.of("avgRedeployTime", "600", "redeployCount", "5", "timeSavedHours", "1"), host.request(CONFIGURATION, "getTimeSavedStatistics", 1, 7));
        // The latest replacing average is persisted as avg.redeploy.time.
        assertTrue(Files.readString(host.rebelBase.resolve("jrebel-ide.properties")).contains("avg.redeploy.time=600"));
    }

    @Test
    void consoleFlagLinesAndLogFileFollowTheSettings() throws Exception {
        String console = "org.zeroturnaround.vscode.config.consolelogmessage";
        // ideConsoleLog starts true; write answers null and the new value reads back.
        assertEquals(Map.of("ideConsoleLog", true), host.request(PROPERTIES + "read"));
        assertNull(host.request(PROPERTIES + "write", Map.of("ideConsoleLog", false)));
        assertEquals(Map.of("ideConsoleLog", false), host.request(PROPERTIES + "read"));
        // switchToIdeRebelXmlGeneration only serves to produce a console line: with the flag off
        // none is sent, and with it on the first line is INFO reporting 0 modules, since this host
        // has no projects.
        host.request(ADVANCED, "switchToIdeRebelXmlGeneration");
        assertTrue(host.notifications(console).isEmpty(), "no console lines while the console log is off");
        assertNull(host.request(PROPERTIES + "write", Map.of("ideConsoleLog", true)));
        assertEquals(Map.of("ideConsoleLog", true), host.request(PROPERTIES + "read"));
        host.request(ADVANCED, "switchToIdeRebelXmlGeneration");
        Map<?, ?> line = (Map<?, ?>) ((List<?>) ((Map<?, ?>) host.notifications(console).get(0)).get("params")).get(0);
        assertEquals("INFO", line.get("level"));
        assertEquals("0 module(s) switched to rebel.xml generation by the IDE", line.get("message"));

        Path log = host.rebelBase.resolve("jrebel-ide.log");
        // At the starting level info, the startup INFO line is in the log and no DEBUG line is;
        // after switching to debug, DEBUG lines appear.
        assertEquals("info", host.request(CONFIGURATION, "getLogLevel"));
        assertTrue(Files.readString(log).contains(" INFO [main] org.zeroturnaround.vscode.config.JRebelVSCodeConfigPlugin (VSCODE): Starting"));
        assertFalse(Files.readString(log).contains(" DEBUG "));
        host.request(ADVANCED, "setLoggingLevel", "debug");
        assertEquals("debug", host.request(CONFIGURATION, "getLogLevel"));
        assertTrue(Files.readString(log).contains(" DEBUG "));
        // At error level a command must not grow the log; the level is reset to info because other
        // tests share this host.
        host.request(ADVANCED, "setLoggingLevel", "error");
        long size = Files.size(log);
        host.request(CONFIGURATION, "sendServersCount", 7);
        assertEquals(size, Files.size(log), "nothing below ERROR is written");
        host.request(ADVANCED, "setLoggingLevel", "info");
    }
}
