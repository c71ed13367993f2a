// Stand-in for the maker's ide-common library (remoting): the connection test against a remote server.
package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.io.ServerRequest;

import java.util.Map;

public class InfoRequestUtil {

    public interface Listener {
        void onResponse(String message, boolean isSuccess, boolean finished);
    }

    /**
     * Asks the server for its version on a background thread; the listener hears a progress message,
     * then the result.
     */
    public static void checkConnection(RemoteServerConfiguration server, Listener listener, String clientVersion) {
        Thread thread = new Thread(() -> {
            listener.onResponse("Connecting to " + server.getUrl() + " ...", true, false);
            try {
                String version = ServerRequest.send(server, "GET", "/agent/info", null,
                        clientVersion == null ? null : Map.of("X-Rebel-Client-Version", clientVersion)).trim();
                listener.onResponse("Connection to " + server.getUrl() + " succeeded, remote server version " + version + ".", true, true);
            } catch (Exception e) {
                listener.onResponse("Connection to " + server.getUrl() + " failed: " + e, false, true);
            }
        }, "Remote server connection test");
        thread.setDaemon(true);
        thread.start();
    }
}
