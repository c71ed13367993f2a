// Stand-in for the maker's ide-common library: the activation panel's last entered input, kept in the preferences.
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel.Data;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel.Mode;

public class InitialDataProvider {
    private static final String MODE = "activation.mode";
    private static final String CODE = "activation.code";
    private static final String FILE = "activation.licenseFile";
    private static final String SERVER = "activation.serverAddress";
    private static final String EMAIL = "activation.email";

    /** Reads what PreferencesWrapper wrote to the preferences file of the rebel base. */
    public InitialDataProvider(PreferencesWrapper preferences, JRebelConfiguration configuration) {
    }

    /** The remembered input; without a remembered mode, the license file if a default one exists, else the code. */
    public Data getInitialData() {
        Properties prefs = new Properties();
        File prefsFile = new File(JRebelConfiguration.getUserHomeDir(), PreferencesWrapper.FILE_NAME);
        if (prefsFile.isFile()) {
            try (InputStream in = Files.newInputStream(prefsFile.toPath())) {
                prefs.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        String mode = prefs.getProperty(MODE);
        String file = prefs.getProperty(FILE);
        Mode m = mode != null ? Mode.valueOf(mode)
            : LicenseUtils.findDefaultLicenseFile() != null ? Mode.LICENSE_FILE : Mode.ACTIVATION_CODE;
        return new Data(m, prefs.getProperty(CODE), file == null ? null : new File(file), prefs.getProperty(SERVER), prefs.getProperty(EMAIL));
    }

    /** Remembers what was entered for an activation in the given mode. */
    public static void remember(Mode mode, String value, String email) {
        PreferencesTransaction tx = new PreferencesTransaction().put(MODE, mode.name());
        if (mode == Mode.ACTIVATION_CODE) {
            tx.put(CODE, value);
        } else if (mode == Mode.LICENSE_FILE) {
            tx.put(FILE, value);
        } else {
            tx.put(SERVER, value).put(EMAIL, email);
        }
        PreferencesWrapper.getInstance().getPrefs().run(tx);
    }
}
