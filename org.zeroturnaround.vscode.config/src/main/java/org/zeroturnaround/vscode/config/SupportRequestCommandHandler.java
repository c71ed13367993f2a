/*
 * Backs the support form. It lists log files, returns one log file's data, validates an email
 * address and submits the form, each through a new VSCodeSupportFormInfoProvider.
 */
package org.zeroturnaround.vscode.config;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.config.dialog.VSCodeSupportFormInfoProvider;
import org.zeroturnaround.vscode.config.utils.CommandHandlerListUtils;

public class SupportRequestCommandHandler implements IDelegateCommandHandler {

    private static final Log log = Log.getInstance(SupportRequestCommandHandler.class);

    @Override
    public Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception {
        log.debug(CommandHandlerListUtils.stringify(arguments));

        CommandHandlerListUtils.verifySubcommandIsPresent(arguments, log);
        String subCommand = (String) arguments.get(0);

        if ("getLogFiles".equals(subCommand)) {
            // No provider instance is kept from one subcommand to the next.
            return new VSCodeSupportFormInfoProvider().getLogFilesData();
        } else if ("getLogFileData".equals(subCommand)) {
            return new VSCodeSupportFormInfoProvider().getLogFileData((String) arguments.get(1));
        } else if ("validateEmail".equals(subCommand)) {
            return new VSCodeSupportFormInfoProvider().validateEmail((String) arguments.get(1));
        } else if ("sendSupportTicket".equals(subCommand)) {
            // Indexes 1 and 2 are strings and index 3 is a collection of strings, passed on in
            // that order.
            return new VSCodeSupportFormInfoProvider().sendSupportTicket((String) arguments.get(1), (String) arguments.get(2), (Collection<String>) arguments.get(3));
        }

        // Unknown subcommands get a text answer that echoes the arguments, not an exception.
        return "JRebel backend. Unknown subcommand: " + CommandHandlerListUtils.stringify(arguments);
    }
}
