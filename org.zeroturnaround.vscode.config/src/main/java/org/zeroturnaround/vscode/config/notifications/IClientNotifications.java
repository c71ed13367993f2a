/*
 * Contract for sending notification messages, marking the channel ready, and asking whether it is
 * ready.
 */
package org.zeroturnaround.vscode.config.notifications;

import org.zeroturnaround.vscode.config.dto.NotificationMessage;

public interface IClientNotifications {

  void sendNotification(NotificationMessage msg);

  void ready();

  boolean isReady();

}
