// Stand-in for the maker's ide-common library: tells the user to redeploy after enabling a project.
package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class RedeployProjectNotification {

    public static void show(boolean remoting) {
        String body = remoting
            ? "Remote server support is enabled. Redeploy the application to the remote server so that it includes the new rebel-remote.xml."
            : "The plug-in is enabled for the project. Redeploy or restart the application so that it picks up the new rebel.xml.";
        UserNotifications.getInstance().show(new Notification(Level.INFO, new HtmlMessageProducer("Redeploy needed", body)));
    }
}
