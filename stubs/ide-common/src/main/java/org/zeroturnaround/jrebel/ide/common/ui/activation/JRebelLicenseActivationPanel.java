// Stand-in for the maker's ide-common library: the activation panel's input model.
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.io.File;

public class JRebelLicenseActivationPanel {

    public enum Mode {
        ACTIVATION_CODE, LICENSE_FILE, LICENSE_SERVER
    }

    public static class Data {
        private final Mode mode;
        private final String activationCodeText;
        private final File licenseFile;
        private final String licenseServerAddress;
        private final String email;

        public Data(Mode mode, String activationCodeText, File licenseFile, String licenseServerAddress, String email) {
            this.mode = mode;
            this.activationCodeText = activationCodeText;
            this.licenseFile = licenseFile;
            this.licenseServerAddress = licenseServerAddress;
            this.email = email;
        }

        public Mode getMode() {
            return mode;
        }

        public String getActivationCodeText() {
            return activationCodeText;
        }

        public File getLicenseFile() {
            return licenseFile;
        }

        public String getLicenseServerAddress() {
            return licenseServerAddress;
        }

        public String getEmail() {
            return email;
        }
    }
}
