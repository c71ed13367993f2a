// Stand-in for the maker's ide-common library (remoting): rules for server settings.
package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.net.URI;
import java.util.List;

public class ServerConfigurationValidator {

    /**
     * A message when another server has the same URL (case and trailing slashes ignored), else null.
     */
    public static String validateServerUriUniqueness(URI url, RemoteServerConfiguration current, List<RemoteServerConfiguration> servers) {
        for (RemoteServerConfiguration server : servers) {
            if (server != current && server.getUrl() != null && normalize(server.getUrl()).equalsIgnoreCase(normalize(url))) {
                return "A remote server with URL " + url + " already exists" + (server.getName() == null || server.getName().isEmpty() ? "." : ": " + server.getName() + ".");
            }
        }
        return null;
    }

    private static String normalize(URI url) {
        return url.toString().replaceAll("/+$", "");
    }
}
