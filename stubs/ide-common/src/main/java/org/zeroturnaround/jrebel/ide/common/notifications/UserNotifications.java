// Stand-in for the maker's ide-common library: hands notifications to the IDE's renderer and keeps
// the listeners of the links they carry.
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class UserNotifications {
    private static final Log log = Log.getInstance(UserNotifications.class);
    private static final UserNotifications INSTANCE = new UserNotifications();

    private final Map<String, NotificationLinkListener> linkListeners = new ConcurrentHashMap<>();
    private volatile UserNotificationRenderer renderer;

    public static UserNotifications getInstance() {
        return INSTANCE;
    }

    public void setRenderer(UserNotificationRenderer renderer) {
        this.renderer = renderer;
    }

    /** Registers the notification's link listeners under their ids, then renders it. */
    public void show(Notification notification) {
        if (notification.getMessageProducer() instanceof HtmlMessageProducer) {
            for (NotificationLinkListener l : ((HtmlMessageProducer) notification.getMessageProducer()).getLinkListeners()) {
                linkListeners.put(l.getId(), l);
            }
        }
        UserNotificationRenderer r = renderer;
        if (r == null) {
            log.warn("No notification renderer, dropped: {}", notification);
            return;
        }
        r.renderNotification(this, notification);
    }

    public NotificationLinkListener getLinkClickListener(String id) {
        return id == null ? null : linkListeners.get(id);
    }
}
