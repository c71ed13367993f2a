package org.zeroturnaround.jrebel.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.config.LogLevel;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.logger.LogConsole;

class ConfigurationAndLogTest {
    @TempDir
    Path base;
    private String oldBase;

    @BeforeEach
    void setBase() {
        oldBase = System.getProperty("rebel.base");
        System.setProperty("rebel.base", base.toString());
    }

    @AfterEach
    void resetBase() {
        if (oldBase == null) {
            System.clearProperty("rebel.base");
        } else {
            System.setProperty("rebel.base", oldBase);
        }
        ConsoleLog.setConsole(null);
    }

    @Test
    void optionsHaveDefaultsAndSurviveARestart() {
        JRebelConfiguration conf = JRebelConfiguration.getDefault();
        assertEquals(base.toFile(), JRebelConfiguration.getUserHomeDir());
        assertEquals(LogLevel.INFO, conf.logLevel().getValueOrDefault());
        assertFalse(conf.performanceLogging().getValueOrDefault());
        assertEquals(new File(base.toFile(), "jrebel-ide.log"), conf.logFile().getValue());
        conf.logLevel().setValue(LogLevel.TRACE);
        conf.avgRedeployTime().setValue(42);
        conf.save();
        conf.offlineLeaseDuration().setValue(3); // not saved

        System.setProperty("rebel.base", base.resolve("other").toString());
        assertEquals(LogLevel.INFO, JRebelConfiguration.getDefault().logLevel().getValue());
        System.setProperty("rebel.base", base.toString());
        JRebelConfiguration reread = JRebelConfiguration.getDefault();
        assertNotSame(conf, reread);
        assertEquals(LogLevel.TRACE, reread.logLevel().getValue());
        assertEquals(42, reread.avgRedeployTime().getValue());
        assertEquals(7, reread.offlineLeaseDuration().getValue());
    }

    @Test
    void levelsParseAndFilter() {
        assertEquals(LogLevel.DEBUG, LogLevel.fromPropertyValue(" Debug "));
        assertThrows(IllegalArgumentException.class, () -> LogLevel.fromPropertyValue("loud"));
        assertTrue(LogLevel.INFO.allows(LogLevel.ERROR));
        assertFalse(LogLevel.INFO.allows(LogLevel.DEBUG));
        assertFalse(LogLevel.OFF.allows(LogLevel.ERROR));
        assertEquals(LogLevel.OFF, LogLevel.getPreferredOrder().get(0));
    }

    @Test
    void placeholdersAreFilledInOrder() {
        assertEquals("a 1 b x", Log.format("a {} b {}", 1, "x"));
        assertEquals("only 1 {}", Log.format("only {} {}", 1));
        assertEquals("no args {}", Log.format("no args {}"));
        assertEquals("n null", Log.format("n {}", (Object) null));
    }

    @Test
    void logWritesLevelledLinesWithStackAndConsoleGetsThem() throws Exception {
        List<String> console = new ArrayList<>();
        ConsoleLog.setConsole(new LogConsole() {
            public void print(String level, String message, String stackTrace) {
                console.add(level + ":" + message + ":" + (stackTrace != null));
            }

            public void show() {
                console.add("shown");
            }
        });
        Log log = ConsoleLog.getInstance(ConfigurationAndLogTest.class);
        log.debug("hidden {}", 1);
        log.warn("failed {} of {}", "x", 2, new IllegalStateException("boom"));
        ConsoleLog.open();

        String text = new String(Files.readAllBytes(base.resolve("jrebel-ide.log")), StandardCharsets.UTF_8);
        assertFalse(text.contains("hidden"));
        assertTrue(text.contains("WARN"));
        assertTrue(text.contains("failed x of 2"));
        assertTrue(text.contains("java.lang.IllegalStateException: boom"));
        assertTrue(text.contains("\tat "));
        assertEquals(List.of("WARN:failed x of 2:true", "shown"), console);
    }
}
