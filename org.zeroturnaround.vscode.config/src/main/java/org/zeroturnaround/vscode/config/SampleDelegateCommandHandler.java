/*
 * Handles the client's core JRebel commands: configuration requests, switching JRebel on or off by
 * name, querying that state, the client's ready signal, and clicks on custom notification actions.
 * Dispatch goes by command id, and some branches also require an exact argument count. Whatever
 * the outcome, the per-thread RequestContext is cleared when a command finishes.
 */
package org.zeroturnaround.vscode.config;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;
import org.zeroturnaround.vscode.config.utils.RebelProjectUtils;
import org.zeroturnaround.vscode.eclipse.jrebel.remoting.RemotingStartup;
import org.zeroturnaround.vscode.eclipse.nature.rebelconf.ExternalAutoConvert;

public class SampleDelegateCommandHandler implements IDelegateCommandHandler {

    public static final String COMMAND_CONFIGURATION = "org.zeroturnaround.vscode.config.configurationcommand";
    public static final String ENABLE_DISABLE = "org.zeroturnaround.vscode.config.enabledisable";
    public static final String IS_ENABLED = "org.zeroturnaround.vscode.config.isenabled";
    public static final String CLIENT_READY_FOR_NOTIFICATIONS = "org.zeroturnaround.vscode.config.clientreadyfornotifications";
    public static final String HANDLE_CUSTOM_NOTIFICATION_ACTION = "org.zeroturnaround.vscode.config.handlecustomnotificationaction";

    private static final Log log = Log.getInstance(SampleDelegateCommandHandler.class);

    @Override
    public Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception {
        try {
            if (COMMAND_CONFIGURATION.equals(commandId)) {
                try {
                    return new ConfigurationCommandsHandler().onCommand(arguments, monitor);
                } catch (RuntimeException e) {
                    // Wrapping adds the command id to the message and keeps the original exception
                    // as the cause.
                    throw new RuntimeException(commandId + " failed", e);
                }
            } else if (ENABLE_DISABLE.equals(commandId) && arguments.size() == 2) {
                String name = (String) arguments.get(0);
                // The cast to boolean unboxes a Boolean, so any other argument type fails with an
                // exception.
                boolean enable = (boolean) arguments.get(1);

                RebelProjectUtils.updateJRebelEnablement(name, enable, monitor);
                return true;
            } else if (IS_ENABLED.equals(commandId) && arguments.size() == 1) {
                String name = (String) arguments.get(0);

                return RebelProjectUtils.isJRebelEnabled(name);
            } else if (CLIENT_READY_FOR_NOTIFICATIONS.equals(commandId)) {
                // Notifications are marked ready before auto-conversion and remoting startup
                // begin, in that order.
                JRebelVSCodeConfigPlugin.getDefault().getClientNotifications().ready();

                ExternalAutoConvert.start();
                RemotingStartup.startup();

                return true;
            } else if (HANDLE_CUSTOM_NOTIFICATION_ACTION.equals(commandId)) {
                String actionId = (String) arguments.get(0);
                NotificationLinkListener linkClickListener = UserNotifications.getInstance().getLinkClickListener(actionId);
                // A missing listener is only logged, and the command still answers true.
                if (linkClickListener != null) {
                    linkClickListener.onClick();
                } else {
                    log.error("NotificationLinkListener not found for id {}", actionId);
                }
                return true;
            }

            // This is reached by unknown ids and by known ids given the wrong argument count.
            throw new UnsupportedOperationException(String.format("Unsupported command '%s'!", commandId));
        } finally {
            // Clearing in finally drops values stored during this command, so they do not carry
            // over to the next command run on the same thread.
            RequestContext.clear();
        }
    }

}
