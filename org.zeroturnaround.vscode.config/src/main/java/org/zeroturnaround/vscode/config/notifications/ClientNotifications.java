/*
 * Sends notification messages to the language client under one fixed method name and holds them
 * back until ready() is called. Before readiness, sendNotification queues each message; the first
 * ready() sends the queue in arrival order. Both methods are synchronized, so no message can be
 * queued after the flush has finished and then left behind.
 */
package org.zeroturnaround.vscode.config.notifications;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.zeroturnaround.vscode.config.dto.NotificationMessage;

public class ClientNotifications implements IClientNotifications {

  private static final String NOTIFICATION = "org.zeroturnaround.vscode.config.notification";

  private volatile boolean ready;

  private final Queue<NotificationMessage> offlineNotifications = new ConcurrentLinkedQueue<>();

  @Override
  public synchronized void sendNotification(NotificationMessage msg) {
    if (ready)
      doSendNotification(msg);
    else
      offlineNotifications.add(msg);
  }

  private void doSendNotification(NotificationMessage msg) {
    JavaLanguageServerPlugin.getInstance().getClientConnection().sendNotification(NOTIFICATION, msg);
  }

  @Override
  public synchronized void ready() {
    // Only the first call flushes; later calls change nothing.
    if (!ready) {
      ready = true;
      NotificationMessage msg;
      while ((msg = offlineNotifications.poll()) != null)
        doSendNotification(msg);
    }
  }

  @Override
  public boolean isReady() {
    return ready;
  }

}
