// Stand-in for the maker's ide-common library: license texts of the activation panel.
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class Messages {

    public static String getLicenseExpiredMessage(LicensingStatus status) {
        return "Your license expired" + when(" on ", status.license.getValidUntil()) + ".";
    }

    public static String getTrialActivatedMessage(LicensingStatus status) {
        return "Trial license active" + when(" until ", status.license.getValidUntil()) + ".";
    }

    private static String when(String prefix, Calendar date) {
        return date == null ? "" : prefix + DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH).format(date.getTime());
    }
}
