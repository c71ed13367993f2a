// Stand-in for the maker's ide-common library: the licensing client. Its only implementation always refuses.
package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;

public interface JRebelLicensing {

    LicensingStatus activateLicenseFile(File licenseFile);

    /** A license server address comes with an email; an activation code comes without. */
    LicensingStatus activateLicenseToken(String token, String email);

    LicensingStatus registerTrial(TrialRegistrationFormData formData);

    void goOnline() throws Licensing.ActivationException;

    void goOffline(int days) throws Licensing.ActivationException;

    static Map<String, String> getAdditionalHeadersForRemotingRequest(Licensing.SDKLicenseInfo info, String ide) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Rebel-Ide", ide);
        if (info != null && info.isValid() && info.getEMail() != null) {
            headers.put("X-Rebel-Licensee", info.getEMail());
        }
        return headers;
    }
}
