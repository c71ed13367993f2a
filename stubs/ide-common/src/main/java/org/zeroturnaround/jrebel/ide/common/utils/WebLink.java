// Stand-in for the maker's ide-common library: web links. The maker's site is not used; the offline registration
// page comes from the system property rebel.offline_registration_url, and without it the link stays "#".
package org.zeroturnaround.jrebel.ide.common.utils;

import org.zeroturnaround.jrebel.client.spi.Product;

public class WebLink {
    public static final String OFFLINE_REGISTRATION_URL = "rebel.offline_registration_url";

    public static String getOfflineRegistrationLink(Product product) {
        String url = System.getProperty(OFFLINE_REGISTRATION_URL);
        return url == null ? "#" : url + (url.contains("?") ? "&" : "?") + "product=" + product.name().toLowerCase();
    }
}
