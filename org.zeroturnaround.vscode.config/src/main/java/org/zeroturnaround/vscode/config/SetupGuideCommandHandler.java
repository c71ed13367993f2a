/*
 * Sends setup-guide subcommands from the client on to VSCodeSetupGuide. The first argument is the
 * subcommand name and later ones are positional parameters. Queries return the guide's answer, and
 * actions return true as an acknowledgement.
 */
package org.zeroturnaround.vscode.config;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.config.setupguide.VSCodeSetupGuide;
import org.zeroturnaround.vscode.config.utils.CommandHandlerListUtils;

public class SetupGuideCommandHandler implements IDelegateCommandHandler {

    private static final Log log = Log.getInstance(SetupGuideCommandHandler.class);

    @Override
    public Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception {
        // Raw arguments are logged before the subcommand check and any cast.
        log.debug(CommandHandlerListUtils.stringify(arguments));

        CommandHandlerListUtils.verifySubcommandIsPresent(arguments, log);
        String subCommand = (String) arguments.get(0);

        if ("getGuideModelSteps".equals(subCommand)) {
            return VSCodeSetupGuide.getGuideModelSteps();
        } else if ("updateStepsOnExpandCollapse".equals(subCommand)) {
            // Both step updates take the step id from index 1.
            String stepId = (String) arguments.get(1);
            VSCodeSetupGuide.updateStepsOnExpandCollapse(stepId);
            return true;
        } else if ("updateStepsOnStepCompleted".equals(subCommand)) {
            String stepId = (String) arguments.get(1);
            VSCodeSetupGuide.updateStepsOnStepCompleted(stepId);
            return true;
        } else if ("notifySetupGuideOpened".equals(subCommand)) {
            VSCodeSetupGuide.notifySetupGuideOpened();
            return true;
        } else if ("notifySetupGuideClosed".equals(subCommand)) {
            VSCodeSetupGuide.notifySetupGuideClosed();
            return true;
        } else if ("shouldOpenSetupGuide".equals(subCommand)) {
            return VSCodeSetupGuide.shouldOpenAtStart();
        } else if ("handleGlobalNotification".equals(subCommand)) {
            // The message arrives as a JSON object deserialized into a Map, and the server id
            // follows at index 2.
            Map<String, String> messageData = (Map<String, String>) arguments.get(1);
            String serverId = (String) arguments.get(2);
            VSCodeSetupGuide.handleGlobalNotification(messageData, serverId);
            return true;
        } else if ("disableSetupGuide".equals(subCommand)) {
            VSCodeSetupGuide.disableSetupGuide();
            return true;
        }

        // An unknown subcommand is answered with text listing the arguments, not with an
        // exception.
        return "JRebel backend. Unknown subcommand: " + CommandHandlerListUtils.stringify(arguments);
    }
}
