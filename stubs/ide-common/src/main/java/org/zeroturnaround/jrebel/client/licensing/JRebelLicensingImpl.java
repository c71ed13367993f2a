// Stand-in for the maker's ide-common library: licensing client. The licence service cannot be had, so every
// activation, trial registration and seat call is refused; no key, file, address or setting makes a license valid.
package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus.ActivationStatus;
import org.zeroturnaround.jrebel.ide.common.ui.activation.InitialDataProvider;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel.Mode;

public class JRebelLicensingImpl implements JRebelLicensing {

    static final String NO_SERVICE = " refused: no license service is available to this installation.";

    @Override
    public LicensingStatus activateLicenseFile(File licenseFile) {
        if (licenseFile == null) {
            return invalidInput();
        }
        InitialDataProvider.remember(Mode.LICENSE_FILE, licenseFile.getAbsolutePath(), null);
        return refuse("Activation with license file " + licenseFile + (licenseFile.isFile() ? "" : " (no such file)"));
    }

    @Override
    public LicensingStatus activateLicenseToken(String token, String email) {
        if (StringUtils.isBlank(token)) {
            return invalidInput();
        }
        if (email == null) {
            InitialDataProvider.remember(Mode.ACTIVATION_CODE, token, null);
            return refuse("Activation with activation code");
        }
        InitialDataProvider.remember(Mode.LICENSE_SERVER, token, email);
        return refuse("Activation with license server " + token);
    }

    @Override
    public LicensingStatus registerTrial(TrialRegistrationFormData formData) {
        return refuse("Trial registration");
    }

    @Override
    public void goOnline() throws Licensing.ActivationException {
        throw new Licensing.ActivationException("Going online" + NO_SERVICE);
    }

    @Override
    public void goOffline(int days) throws Licensing.ActivationException {
        throw new Licensing.ActivationException("Going offline for " + days + " days" + NO_SERVICE);
    }

    /** Per-installation id, created once and kept in the rebel base. */
    public String getGuid() {
        File file = new File(JRebelConfiguration.getUserHomeDir(), "installation.guid");
        try {
            if (file.isFile()) {
                return FileUtils.readFileToString(file, StandardCharsets.UTF_8).trim();
            }
            String guid = UUID.randomUUID().toString();
            FileUtils.writeStringToFile(file, guid, StandardCharsets.UTF_8);
            return guid;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot keep the installation id in " + file, e);
        }
    }

    private static LicensingStatus invalidInput() {
        return answer(new LicensingStatus(null, null, new ActivationStatus(ActivationStatus.State.DONE, new LicensingMessage("Invalid input"))));
    }

    private static LicensingStatus refuse(String what) {
        LicensingMessage message = new LicensingMessage(what + NO_SERVICE);
        return answer(new LicensingStatus(null, message, new ActivationStatus(ActivationStatus.State.DONE, message)));
    }

    private static LicensingStatus answer(LicensingStatus status) {
        Watcher.getInstance().update(status);
        return status;
    }
}
