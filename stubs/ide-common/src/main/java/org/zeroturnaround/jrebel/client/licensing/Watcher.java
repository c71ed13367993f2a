// Stand-in for the maker's ide-common library: holds the last licensing status. There is no license until an answer changes it.
package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

public class Watcher {
    private static final Watcher INSTANCE = new Watcher();

    private final JRebelLicensing licensing = new JRebelLicensingImpl();
    private volatile LicensingStatus last = new LicensingStatus(null, new LicensingMessage("No license."));

    public static Watcher getInstance() {
        return INSTANCE;
    }

    public JRebelLicensing getLicensing() {
        return licensing;
    }

    public LicensingStatus getLastLicensingStatus() {
        return last;
    }

    public Licensing.SDKLicenseInfo getLastLicensingInfo() {
        return last.license;
    }

    void update(LicensingStatus status) {
        last = status;
    }
}
