// Stand-in for the maker's ide-common library: license file location and offline lease texts.
package org.zeroturnaround.common.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class LicenseUtils {

    /** The license file in the rebel base, or null if there is none. */
    public static File findDefaultLicenseFile() {
        File file = new File(JRebelConfiguration.getUserHomeDir(), "jrebel.lic");
        return file.isFile() ? file : null;
    }

    public static String getExpiryDateDisplayStringForOfflineLease(Date date) {
        return new SimpleDateFormat("MMMM d, yyyy 'at' HH:mm", Locale.ENGLISH).format(date);
    }
}
