// Stand-in for the maker's ide-common library: settings kept in a properties file in the rebel base.
package org.zeroturnaround.jrebel.client.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.Function;

import org.zeroturnaround.common.options.Option;

public class JRebelConfiguration {
    public static final String FILE_NAME = "jrebel-ide.properties";
    private static JRebelConfiguration instance;

    private final File baseDir;
    private final Properties props = new Properties();

    private JRebelConfiguration(File baseDir) {
        this.baseDir = baseDir;
        File f = new File(baseDir, FILE_NAME);
        if (f.isFile()) {
            try (InputStream in = Files.newInputStream(f.toPath())) {
                props.load(in);
            } catch (IOException e) {
                System.err.println("Failed to read " + f + ": " + e);
            }
        }
    }

    /** The configuration of the current rebel base, read from its file when first asked for. */
    public static synchronized JRebelConfiguration getDefault() {
        File dir = getUserHomeDir();
        if (instance == null || !instance.baseDir.equals(dir)) {
            instance = new JRebelConfiguration(dir);
        }
        return instance;
    }

    /** The rebel base: system property rebel.base, else ~/.jrebel. */
    public static File getUserHomeDir() {
        String base = System.getProperty("rebel.base");
        if (base != null && !base.trim().isEmpty()) {
            return new File(base.trim());
        }
        return new File(System.getProperty("user.home"), ".jrebel");
    }

    public File getTempDirectory() {
        File tmp = new File(baseDir, "temp");
        tmp.mkdirs();
        return tmp;
    }

    public synchronized void save() {
        File f = new File(baseDir, FILE_NAME);
        try {
            Files.createDirectories(baseDir.toPath());
            try (OutputStream out = Files.newOutputStream(f.toPath())) {
                props.store(out, null);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to save " + f, e);
        }
    }

    private Option<Integer> intOption(String key, int def) {
        return new Option<>(props, key, def, Integer::valueOf, String::valueOf);
    }

    private Option<Boolean> boolOption(String key, boolean def) {
        return new Option<>(props, key, def, Boolean::valueOf, String::valueOf);
    }

    public Option<Integer> avgRedeployTime() {
        return intOption("avg.redeploy.time", 0);
    }

    public Option<Integer> offlineLeaseDuration() {
        return intOption("offline.lease.days", 7);
    }

    public Option<LogLevel> logLevel() {
        return new Option<>(props, "log.level", LogLevel.INFO, LogLevel::fromPropertyValue, l -> l.propertyValue);
    }

    public Option<File> logFile() {
        return new Option<>(props, "log.file", new File(baseDir, "jrebel-ide.log"), File::new, File::getPath);
    }

    public Option<Boolean> performanceLogging() {
        return boolOption("log.performance", false);
    }

    public Option<Integer> logThreadDumpingInterval() {
        return intOption("log.thread.dump.interval", 0);
    }

    /** Whether the console log is shown in the IDE. */
    public Option<Boolean> consoleLog() {
        return boolOption("ide.console.log", true);
    }

    public Option<Boolean> notifications() {
        return boolOption("ide.notifications", true);
    }

    public Option<Boolean> autorenewOfflineSeat() {
        return boolOption("offline.autorenew", false);
    }

    public Option<String> metricsConsent() {
        return new Option<>(props, "metrics.consent", null, Function.identity(), Function.identity());
    }
}
