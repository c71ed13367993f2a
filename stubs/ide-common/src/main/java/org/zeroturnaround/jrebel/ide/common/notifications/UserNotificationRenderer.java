// Stand-in for the maker's ide-common library: shows notifications in the IDE.
package org.zeroturnaround.jrebel.ide.common.notifications;

public interface UserNotificationRenderer {

    void renderNotification(UserNotifications source, Notification notification);
}
