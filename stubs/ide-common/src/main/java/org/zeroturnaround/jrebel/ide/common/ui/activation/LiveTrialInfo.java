// Stand-in for the maker's ide-common library: trial info taken from the last licensing status. There is no
// licence service here, so online trial registration is never available.
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

public class LiveTrialInfo implements TrialInfo {
    private final LicensingStatus status;

    private LiveTrialInfo(LicensingStatus status) {
        this.status = status;
    }

    public static TrialInfo createTrialInfo() {
        return new LiveTrialInfo(Watcher.getInstance().getLastLicensingStatus());
    }

    @Override
    public boolean hasTrialFootPrint() {
        return status.isEvaluation();
    }

    @Override
    public boolean isTrialExpired() {
        return status.isEvaluation() && status.isExpired();
    }

    @Override
    public boolean isTrialRegistrationAPIAvailable() {
        return false;
    }
}
