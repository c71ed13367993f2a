// Stand-in for the maker's ide-common library: licensing types. The licence service is replaced by a stand-in that always refuses.
package org.zeroturnaround.javarebel;

import java.util.Calendar;

public interface Licensing {

    class ActivationException extends Exception {
        public ActivationException(String message) {
            super(message);
        }
    }

    interface SDKLicenseInfo {
        String getEMail();

        Calendar getLicenseServerLicenseValidFrom();

        Calendar getLicenseServerLicenseValidUntil();

        LicenseSource getLicenseSource();

        Object getLicenseType();

        String getLicenseeName();

        Calendar getValidFrom();

        Calendar getValidUntil();

        boolean isOfflineLease();

        boolean isValid();
    }
}
