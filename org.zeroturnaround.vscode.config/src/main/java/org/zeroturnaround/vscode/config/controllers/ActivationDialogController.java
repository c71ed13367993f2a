/*
 * Turns activation-dialog input into licensing calls and returns the resulting LicensingStatus.
 * Dialog values arrive as a Map keyed by form field names. Data.fromCommandArguments or
 * Data.forOfflineTrial turn that map into an immutable Data, and onButtonActivate then picks one
 * of the protected activate methods by its Mode. Trial sign-up takes a separate path:
 * fillTrialRegistrationFormData builds the form data that onButtonStartTrial passes to
 * registerTrial. Every licensing call goes through the JRebelLicensing fetched from the Watcher
 * singleton at the time of the call.
 */
package org.zeroturnaround.vscode.config.controllers;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingImpl;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ActivationDialogController {

    private final static Log log = Log.getInstance(ActivationDialogController.class);

    /**
     * The activation options available in the activation dialog.
     */
    public enum Mode {

        /**
         * User chose to enter the activation code manually.
         */
        ACTIVATION_CODE,

        /**
         * User chose to browse for the license file.
         */
        LICENSE_FILE,

        /**
         * User chose to specify a link to a license server.
         */
        LICENSE_SERVER;

    }

    /**
     * Contains the data from the activation dialog.
     */
    public static class Data {

        private final Mode mode;

        @Nullable
        private final String activationCodeText;

        @Nullable
        private final File licenseFile;

        @Nullable
        private final String licenseServerAddress;

        @Nullable
        private final String email;

        /**
         * Both factory methods here set this to false.
         */
        private final boolean isEmailRequestingDialog;

        public Mode getMode() {
            return mode;
        }

        /**
         * The text getters trim whitespace and turn null into "", so callers never see null; for
         * example "  ABC \n" becomes "ABC".
         */
        @NotNull
        public String getActivationCodeText() {
            return StringUtils.trimToEmpty(activationCodeText);
        }

        @Nullable
        public File getLicenseFile() {
            return licenseFile;
        }

        @NotNull
        public String getLicenseServerAddress() {
            return StringUtils.trimToEmpty(licenseServerAddress);
        }

        @NotNull
        public String getEmail() {
            return StringUtils.trimToEmpty(email);
        }

        public Data(@NotNull final Mode mode, final String activationCodeText,
            final File licenseFile, final String licenseServerAddress,
            final String email, final boolean isEmailRequestingDialog) {
            this.mode = mode;
            this.activationCodeText = activationCodeText;
            this.licenseFile = licenseFile;
            this.licenseServerAddress = licenseServerAddress;
            this.email = email;
            this.isEmailRequestingDialog = isEmailRequestingDialog;
        }

        /**
         * Masks a secret by showing only its length: null gives "<null>", "" gives "<empty>", and
         * "abcd" gives "<Presented 4 char(s)>".
         */
        private String sensitive(String text) {
            if (text == null) {
                return "<null>";
            }
            if (text.isEmpty()) {
                return "<empty>";
            }
            return "<Presented " + text.length() + " char(s)>";
        }

        /**
         * The activation code and email are masked through sensitive, while the license file and
         * server address are printed as they are.
         */
        @Override
        public String toString() {
            return "Data[" +
                "mode=" + mode +
                ",activationCodeText=" + sensitive(activationCodeText) +
                ",licenseFile=" + licenseFile +
                ",licenseServerAddress=" + licenseServerAddress +
                ",email=" + sensitive(email) +
                "]";
        }

        public boolean isEmailRequestingDialog() {
            return isEmailRequestingDialog;
        }

        /**
         * The mode comes from detectMode, and each value read is cast to String. The
         * license-file-input value is always wrapped in a File, even when the chosen mode is not
         * LICENSE_FILE.
         */
        public static Data fromCommandArguments(Map dialogData) {
            Mode mode = detectMode(dialogData);

            return new Data(
                mode,
                (String) dialogData.get("activation-code-text"),
                new File((String) dialogData.get("license-file-input")),
                (String) dialogData.get("license-link"),
                (String) dialogData.get("license-email"),
                false
            );

        }

        /**
         * Reuses the activation-code path for offline trials. The trial tab's code becomes the
         * activation code text, so onButtonActivate sends it to activateForPasted, and file,
         * server and email stay null.
         */
        public static Data forOfflineTrial(Map dialogData) {
            return new Data(
                    Mode.ACTIVATION_CODE,
                    (String) dialogData.get("trial-activation-code-text"),
                    null,
                    null,
                    null,
                    false
            );
        }

        /**
         * Checks the radio flags in a fixed order, and the first true one wins: team-url, then
         * license-file, then activation-code. Each flag is unboxed as a boolean, so every flag
         * checked must be present as a Boolean. If none of the three is true, a RuntimeException
         * is thrown.
         */
        private static Mode detectMode(Map dialogData) {
            Mode mode;
            if ((boolean) dialogData.get("team-url")) {
                mode = Mode.LICENSE_SERVER;
            } else if ((boolean) dialogData.get("license-file")) {
                mode = Mode.LICENSE_FILE;
            } else if ((boolean) dialogData.get("activation-code")) {
                mode = Mode.ACTIVATION_CODE;
            } else {
                throw new RuntimeException("Unknown activation mode");
            }
            return mode;
        }
    }

    /**
     * Not cached, so each activation uses whichever licensing instance the Watcher holds at that
     * moment.
     */
    private JRebelLicensing getLicensing() {
        return Watcher.getInstance().getLicensing();
    }

    public LicensingStatus onButtonStartTrial(TrialRegistrationFormData formData) {
        log.debug("onButtonStartTrial() " + formData.toString());

        LicensingStatus activationInfo = activateForFormData(formData);
        return activationInfo;
    }

    /**
     * Each branch takes its input from a trimmed getter, so a blank field reaches licensing as ""
     * rather than null.
     */
    public LicensingStatus onButtonActivate(Data data) {
        log.trace("onButtonActivate() data mode " + data.getMode());
        LicensingStatus activationInfo = null;

        switch (data.getMode()) {
            case ACTIVATION_CODE:
                activationInfo = activateForPasted(data.getActivationCodeText());
                break;

            case LICENSE_FILE:
                activationInfo = activateForFile(data.getLicenseFile());
                break;

            case LICENSE_SERVER:
                activationInfo = activateForLicenseServer(data.getLicenseServerAddress(), data.getEmail());
                break;

            default:
                throw new RuntimeException("Activation failed - unknown activation mode");
        }
        return activationInfo;
    }

    protected LicensingStatus activateForFile(File theLicenseFile) {
        return getLicensing().activateLicenseFile(theLicenseFile);
    }

    /**
     * A pasted code is sent as the token with a null email.
     */
    protected LicensingStatus activateForPasted(String textForLicense) {
        return getLicensing().activateLicenseToken(textForLicense, null);
    }

    /**
     * The server address goes through the same activateLicenseToken call as a pasted code, but
     * with the email as its second argument.
     */
    protected LicensingStatus activateForLicenseServer(String licenseUrl, String email) {
        licenseUrl = licenseUrl.trim();
        email = email.trim();

        return getLicensing().activateLicenseToken(licenseUrl, email);
    }

    protected LicensingStatus activateForFormData(TrialRegistrationFormData fieldsData) {
        return getLicensing().registerTrial(fieldsData);
    }

    /**
     * Any key absent from the map leaves that field null. The installation GUID does not come from
     * the form; it comes from a new JRebelLicensingImpl.
     */
    public static TrialRegistrationFormData fillTrialRegistrationFormData(Map formData) {
        String firstName = (String) formData.get("trial-first-name");
        String lastName = (String) formData.get("trial-last-name");
        String email = (String) formData.get("trial-email");
        String phone = (String) formData.get("trial-phone");
        String company = (String) formData.get("trial-company");
        String installationGuid = new JRebelLicensingImpl().getGuid();
        return new TrialRegistrationFormData(firstName, lastName, email, phone, company, installationGuid);
    }
}
