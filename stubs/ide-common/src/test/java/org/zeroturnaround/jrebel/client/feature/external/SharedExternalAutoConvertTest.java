package org.zeroturnaround.jrebel.client.feature.external;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;
import com.talnolio.jrebel.ide.common.MemoryStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

class SharedExternalAutoConvertTest {

    static class Module extends IdeModule {
        final String name;
        final boolean enabled;
        final IdeStorage storage = new MemoryStorage();

        Module(String name, boolean enabled) {
            this.name = name;
            this.enabled = enabled;
        }

        @Override
        public IdeStorage storage() {
            return storage;
        }

        @Override
        public boolean isJRebelEnabled() {
            return enabled;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    @Test
    void filterKeepsEligibleModulesOnly() {
        Module ok = new Module("ok", true);
        Module disabled = new Module("disabled", false);
        Module external = new Module("external", true);
        external.setRebelXmlGenerationType(false);
        Module noAuto = new Module("noAuto", true);
        noAuto.setExternalGenerationNoAutoconvert(true);
        Module failedNow = new Module("failedNow", true);
        failedNow.updateLastExternalCheckFailedTimestamp();
        Module failedLongAgo = new Module("failedLongAgo", true);
        failedLongAgo.storage().setString("rebel.xml.external.check.failed",
            Long.toString(System.currentTimeMillis() - SharedExternalAutoConvert.RETRY_AFTER_MILLIS - 1));
        List<List<Module>> seen = new ArrayList<>();
        List<Module> result = SharedExternalAutoConvert.filterModules(List.of(ok, disabled, external, noAuto, failedNow, failedLongAgo),
            l -> {
                seen.add(l);
                return l.subList(0, 1);
            });
        assertEquals(List.of("ok", "failedLongAgo"), seen.get(0).stream().map(Module::getName).collect(Collectors.toList()));
        assertEquals(List.of(ok), result);
        assertTrue(SharedExternalAutoConvert.filterModules(List.of(disabled), l -> fail("not called")).isEmpty());
    }

    @Test
    void notificationCarriesUndoLink() {
        List<Notification> shown = new ArrayList<>();
        UserNotifications.getInstance().setRenderer((s, n) -> shown.add(n));
        int[] clicks = {0};
        NotificationLinkListener undo = new NotificationLinkListener() {
            @Override
            public void onClick() {
                clicks[0]++;
            }
        };
        try {
            SharedExternalAutoConvert.sendNotification(List.of(new Module("a", true), new Module("b", true)), undo);
        } finally {
            UserNotifications.getInstance().setRenderer(null);
        }
        String body = ((HtmlMessageProducer) shown.get(0).getMessageProducer()).getBody();
        assertTrue(body.contains("a, b") && body.contains("<a href='" + undo.getId() + "'>Undo</a>"), body);
        UserNotifications.getInstance().getLinkClickListener(undo.getId()).onClick();
        assertEquals(1, clicks[0]);
    }
}
