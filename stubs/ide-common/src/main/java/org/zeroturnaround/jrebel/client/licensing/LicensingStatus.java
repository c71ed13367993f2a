// Stand-in for the maker's ide-common library: a licensing result (license, if any, and the message that explains it).
package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.LicensingMessage;

public class LicensingStatus {

    /** The answer of one activation attempt. */
    public static class ActivationStatus {
        public enum State { LOADING, PENDING, DONE }

        private final State state;
        private final LicensingMessage message;

        public ActivationStatus(State state, LicensingMessage message) {
            this.state = state;
            this.message = message;
        }

        public LicensingMessage getMessage() {
            return message;
        }
    }

    public final SDKLicenseInfo license;
    public final LicensingMessage errorMessage;
    private final ActivationStatus activationStatus;

    public LicensingStatus(SDKLicenseInfo license, LicensingMessage errorMessage) {
        this(license, errorMessage, null);
    }

    public LicensingStatus(SDKLicenseInfo license, LicensingMessage errorMessage, ActivationStatus activationStatus) {
        this.license = license;
        this.errorMessage = errorMessage;
        this.activationStatus = activationStatus;
    }

    public ActivationStatus getActivationStatus() {
        return activationStatus;
    }

    public boolean hasActivationStatus() {
        return activationStatus != null;
    }

    public boolean hasServerLicense() {
        return license != null && license.getLicenseSource() == LicenseSource.SERVER;
    }

    public boolean isActivationPending() {
        return activationStatus != null && activationStatus.state == ActivationStatus.State.PENDING;
    }

    public boolean isLoading() {
        return activationStatus != null && activationStatus.state == ActivationStatus.State.LOADING;
    }

    public boolean isEvaluation() {
        return license != null && "EVALUATION".equals(String.valueOf(license.getLicenseType()));
    }

    public boolean isExpired() {
        return license != null && !license.isValid();
    }

    public boolean isValid() {
        return license != null && license.isValid();
    }

    @Override
    public String toString() {
        return "LicensingStatus[valid=" + isValid() + ", message=" + errorMessage + "]";
    }
}
