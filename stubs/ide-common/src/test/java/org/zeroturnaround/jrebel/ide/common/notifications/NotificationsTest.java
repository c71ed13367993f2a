package org.zeroturnaround.jrebel.ide.common.notifications;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.GlobalNotificationsHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

class NotificationsTest {
    final List<Notification> shown = new ArrayList<>();
    final UserNotifications un = UserNotifications.getInstance();
    { un.setRenderer((source, n) -> shown.add(n)); }

    @AfterEach
    void reset() {
        un.setRenderer(null);
    }

    @Test
    void linkListenerIsFoundById() {
        int[] clicks = {0};
        NotificationLinkListener l = new NotificationLinkListener() {
            @Override
            public void onClick() {
                clicks[0]++;
            }
        };
        un.show(new Notification(Level.INFO, new HtmlMessageProducer("T", "x<br><a href='" + l.getId() + "'>Undo</a>", l)));
        assertEquals(1, shown.size());
        un.getLinkClickListener(l.getId()).onClick();
        assertEquals(1, clicks[0]);
        assertNull(un.getLinkClickListener("unknown"));
    }

    @Test
    void agentMessageIsShown() {
        NotificationMessage m = NotificationMessageParser.toIdeMessage(Map.of("message", "Reloaded <b>A</b>", "level", "warning"));
        GlobalNotificationsHandler.getInstance().handle(m, "srv1");
        HtmlMessageProducer p = (HtmlMessageProducer) shown.get(0).getMessageProducer();
        assertEquals(Level.WARNING, shown.get(0).getLevel());
        assertEquals("Agent (srv1)", p.getTitle());
        assertEquals("Reloaded <b>A</b>", p.getBody());
        assertEquals(Level.INFO, NotificationMessageParser.toIdeMessage(Map.of("message", "m")).getLevel());
        assertThrows(IllegalArgumentException.class, () -> NotificationMessageParser.toIdeMessage(Map.of("title", "t")));
    }

    @Test
    void redeployNotificationGoesToRenderer() {
        RedeployProjectNotification.show(true);
        assertTrue(((String) shown.get(0).getMessage(false)).contains("rebel-remote.xml"));
    }
}
