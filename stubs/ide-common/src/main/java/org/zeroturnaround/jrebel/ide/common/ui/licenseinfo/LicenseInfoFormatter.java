// Stand-in for the maker's ide-common library: display texts of license details.
package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.LicenseSource;

public class LicenseInfoFormatter {

    /** For example ENTERPRISE_TEAM gives "Enterprise team". */
    public static String translateLicenseType(Object type) {
        return type == null ? null : StringUtils.capitalize(type.toString().toLowerCase().replace('_', ' '));
    }

    public static String translateLicenseSource(LicenseSource source) {
        if (source == null) {
            return null;
        }
        switch (source) {
            case SERVER:
                return "License server";
            case FILE:
                return "License file";
            default:
                return "Activation code";
        }
    }
}
