package org.zeroturnaround.jrebel.client.feature.external;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.feature.external.SharedExternalAutoConvertTest.Module;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

class SharedRebelXmlGenerationTest {

    @Test
    void summaryLevelAndTextFollowTheConvertedCount() {
        List<Notification> shown = new ArrayList<>();
        UserNotifications.getInstance().setRenderer((s, n) -> shown.add(n));
        List<Module> modules = List.of(new Module("a", true), new Module("b", true));
        try {
            SharedRebelXmlGeneration.notifyIdeConvertSummary(modules, 2);
            SharedRebelXmlGeneration.notifyIdeConvertSummary(modules, 1);
            SharedRebelXmlGeneration.notifyExternalConvertSummary(modules.subList(0, 1), 1);
            SharedRebelXmlGeneration.notifyExternalConvertSummary(List.of(), 0);
        } finally {
            UserNotifications.getInstance().setRenderer(null);
        }
        assertEquals(3, shown.size());
        assertEquals(List.of(Level.INFO, Level.WARNING, Level.INFO), List.of(shown.get(0).getLevel(), shown.get(1).getLevel(), shown.get(2).getLevel()));
        assertEquals("1 of 2 project(s) (a, b) switched to rebel.xml generation by the IDE.", body(shown.get(1)));
        assertEquals("1 of 1 project(s) (a) switched to rebel.xml generation by the build tool.", body(shown.get(2)));
    }

    private static String body(Notification n) {
        return ((HtmlMessageProducer) n.getMessageProducer()).getBody();
    }
}
