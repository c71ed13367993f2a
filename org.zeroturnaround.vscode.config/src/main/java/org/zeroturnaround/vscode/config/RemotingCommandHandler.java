/*
 * Sends remote-server commands from the client on to VSCodeRemoting. The first argument names the
 * subcommand. Later arguments are positional and are cast to the types the chosen call takes: maps
 * come from JSON objects, and numbers are converted through Number. Each request is logged at
 * debug level before dispatch. An unknown subcommand gets a text answer instead of an exception.
 */
package org.zeroturnaround.vscode.config;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.config.remoting.VSCodeRemoting;
import org.zeroturnaround.vscode.config.utils.CommandHandlerListUtils;

public class RemotingCommandHandler implements IDelegateCommandHandler {

    private static final Log log = Log.getInstance(RemotingCommandHandler.class);

    @Override
    public Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception {
        // Logging comes first, so the raw arguments are recorded before any check or cast runs.
        log.debug(CommandHandlerListUtils.stringify(arguments));

        CommandHandlerListUtils.verifySubcommandIsPresent(arguments, log);
        // Index 0 always holds the subcommand, and payload arguments start at index 1.
        String subCommand = (String) arguments.get(0);

        if ("getInstanceServers".equals(subCommand)) {
            return VSCodeRemoting.getInstanceServers();
        } else if ("getSyncEnabledInstanceServers".equals(subCommand)) {
            return VSCodeRemoting.getSyncEnabledInstanceServers();
        } else if ("addRemoteServerConfiguration".equals(subCommand)) {
            return VSCodeRemoting.addRemoteServerConfiguration((Map<String, Object>) arguments.get(1));
        } else if ("editRemoteServerConfiguration".equals(subCommand)) {
            return VSCodeRemoting.editRemoteServerConfiguration((Map<String, Object>) arguments.get(1));
        } else if ("deleteRemoteServerConfiguration".equals(subCommand)) {
            // Ids are cast to Number rather than Integer and read with intValue, so a value
            // deserialized as 2.0 becomes 2.
            return VSCodeRemoting.deleteRemoteServerConfiguration(((Number) arguments.get(1)).intValue());
        } else if ("setRemoteServerSyncEnabled".equals(subCommand)) {
            return VSCodeRemoting.setRemoteServerSyncEnabled(((Number) arguments.get(1)).intValue(), (Boolean) arguments.get(2));
        } else if ("setRemoteServerSyncEnabledForAll".equals(subCommand)) {
            // Index 1 is a list of ids kept as Number for the same reason, and index 2 is the sync
            // flag.
            return VSCodeRemoting.setRemoteServerSyncEnabledForAll((List<Number>) arguments.get(1), (Boolean) arguments.get(2));
        } else if ("testRemoteServerConnection".equals(subCommand)) {
            return VSCodeRemoting.testRemoteServerConnection((Map<String, Object>) arguments.get(1));
        } else if ("getSynchronizeOnBuildGlobal".equals(subCommand)) {
            return VSCodeRemoting.getSynchronizeOnBuildGlobal();
        } else if ("setSynchronizeOnBuildGlobal".equals(subCommand)) {
            return VSCodeRemoting.setSynchronizeOnBuildGlobal((Boolean) arguments.get(1));
        } else if ("isRemotingAvailableForProjects".equals(subCommand)) {
            return VSCodeRemoting.isRemotingAvailableForProjects();
        } else if ("updateRemotingEnablement".equals(subCommand)) {
            // The subcommand name differs from the method it calls: it passes a String at index 1
            // and a flag at index 2 to updateRemotingEnablementForProject.
            return VSCodeRemoting.updateRemotingEnablementForProject((String) arguments.get(1), (Boolean) arguments.get(2));
        } else if ("isAnyProjectReadyForRemoteSync".equals(subCommand)) {
            return VSCodeRemoting.isAnyProjectReadyForRemoteSync();
        } else if ("remoteSyncAll".equals(subCommand)) {
            return VSCodeRemoting.remoteSyncAll();
        } else if ("remoteSyncProject".equals(subCommand)) {
            return VSCodeRemoting.remoteSyncProject((String) arguments.get(1));
        } else if ("isAnyRemoteServerDefined".equals(subCommand)) {
            return VSCodeRemoting.isAnyRemoteServerDefined();
        }

        // Returning a string still answers the call, so the client receives this message with
        // every argument instead of an error.
        return "JRebel backend. Unknown subcommand: " + CommandHandlerListUtils.stringify(arguments);
    }

}
