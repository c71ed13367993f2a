// Stand-in for the maker's ide-common library: shows messages that an agent sends to the IDE.
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class GlobalNotificationsHandler {
    private static final GlobalNotificationsHandler INSTANCE = new GlobalNotificationsHandler();

    public static GlobalNotificationsHandler getInstance() {
        return INSTANCE;
    }

    /** serverId names the remote server the message came from; null for a local agent. */
    public void handle(NotificationMessage message, String serverId) {
        String title = serverId == null || serverId.isEmpty() ? message.getTitle() : message.getTitle() + " (" + serverId + ")";
        UserNotifications.getInstance().show(new Notification(message.getLevel(), new HtmlMessageProducer(title, message.getMessage())));
    }
}
