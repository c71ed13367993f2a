// Stand-in for the maker's ide-common library (remoting): asks before a remote server is deleted.
package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import java.util.List;

import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class RemoteServersDialogUtil {

    public interface DeletionConfirmationDisplayer {
        boolean confirm(String title, String message);
    }

    /**
     * False for an unknown server. With checkModules the message counts the modules that lose their
     * only explicitly chosen server and so their remote server support.
     */
    public static boolean confirmDeletingServer(IdeRemoting remoting, RemoteServerConfiguration server, boolean checkModules,
            DeletionConfirmationDisplayer displayer) {
        if (server == null) {
            return false;
        }
        String message = "Delete remote server " + server + "?";
        if (checkModules) {
            RemoteServerConfigurations confs = remoting.getConfigurations();
            long losing = IdeInstance.getInstance().getModules().stream()
                    .filter(m -> confs.getServerSelection(m) == RemoteServerConfigurations.ServerSelection.EXPLICIT_INSTANCE
                            && confs.getRemoteServersForModule(m).equals(List.of(server)))
                    .count();
            if (losing > 0) {
                message += " Remote server support will be disabled for " + losing + " project(s) that use only this server.";
            }
        }
        return displayer.confirm("Delete Remote Server", message);
    }
}
