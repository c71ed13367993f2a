/*
 * Forwards log lines from the JRebel client's console to the VS Code client as language-server
 * notifications, and asks the client to reveal that console. Each call goes through the JDT
 * language server plugin's client connection, so the plugin must be running before either method
 * is used.
 */
package org.zeroturnaround.vscode.config.notifications;

import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.zeroturnaround.jrebel.client.logger.LogConsole;
import org.zeroturnaround.vscode.config.dto.ConsoleLogMessageData;

/**
 * Sends the console log lines to the VS Code client, which shows them in its console view.
 */
public class VSCodeConsoleLogClient implements LogConsole {

  private static final String CONSOLE_LOG_MESSAGE = "org.zeroturnaround.vscode.config.consolelogmessage";
  private static final String SHOW_CONSOLE = "org.zeroturnaround.vscode.config.showconsole";

  @Override
  public void print(String level, String message, String stackTrace) {
    ConsoleLogMessageData data = new ConsoleLogMessageData(level, message);
    // The constructor takes only level and message, so the stack trace is set afterwards and is
    // sent exactly as passed.
    data.exceptionStackTrace = stackTrace;
    JavaLanguageServerPlugin.getInstance().getClientConnection().sendNotification(CONSOLE_LOG_MESSAGE, data);
  }

  @Override
  public void show() {
    JavaLanguageServerPlugin.getInstance().getClientConnection().sendNotification(SHOW_CONSOLE);
  }

}
