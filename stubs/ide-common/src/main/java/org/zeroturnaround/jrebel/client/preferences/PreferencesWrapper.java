// Stand-in for the maker's ide-common library: access to the preferences kept in the rebel base.
package org.zeroturnaround.jrebel.client.preferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class PreferencesWrapper {
    public static final String FILE_NAME = "preferences.properties";
    private static final PreferencesWrapper INSTANCE = new PreferencesWrapper();

    public static PreferencesWrapper getInstance() {
        return INSTANCE;
    }

    /** The preferences file of the current rebel base; a transaction writes all its values at once. */
    public Preferences getPrefs() {
        File file = new File(JRebelConfiguration.getUserHomeDir(), FILE_NAME);
        return tx -> apply(file, tx);
    }

    private static synchronized void apply(File file, PreferencesTransaction tx) {
        Properties props = new Properties();
        try {
            if (file.isFile()) {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    props.load(in);
                }
            }
            props.putAll(tx.getValues());
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                props.store(out, null);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to write " + file, e);
        }
    }
}
