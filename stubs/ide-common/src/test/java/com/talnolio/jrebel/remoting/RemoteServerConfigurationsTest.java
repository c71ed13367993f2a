package com.talnolio.jrebel.remoting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;
import com.talnolio.jrebel.ide.common.MemoryStorage;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations.ServerSelection;
import com.talnolio.jrebel.remoting.util.ServerConfigurationValidator;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RemoteServerConfigurationsTest {

    static class Module extends IdeModule {
        final MemoryStorage storage = new MemoryStorage();
        boolean disabled;

        @Override
        public IdeStorage storage() {
            return storage;
        }

        @Override
        public boolean isJRebelEnabled() {
            return true;
        }

        @Override
        public String getName() {
            return "m";
        }

        public void disableRemoteServerSupport() {
            disabled = true;
        }
    }

    private static RemoteServerConfiguration server(String url, boolean sync) {
        RemoteServerConfiguration s = new RemoteServerConfiguration();
        s.setUrl(RemoteServerConfiguration.parseUrl(url));
        s.setSyncEnabled(sync);
        return s;
    }

    @Test
    void urlRules() {
        assertNull(RemoteServerConfiguration.parseUrl("not a url"));
        assertNull(RemoteServerConfiguration.parseUrl("ftp://host/app"));
        assertNotNull(RemoteServerConfiguration.parseUrl("http://host:8080/app"));
        assertTrue(RemoteServerConfiguration.isLocalhostUrl("http://127.0.0.1:8080/"));
        assertFalse(RemoteServerConfiguration.isLocalhostUrl("http://example.com/"));
        RemoteServerConfiguration a = server("http://host:8080/app", true);
        List<RemoteServerConfiguration> all = List.of(a);
        assertNotNull(ServerConfigurationValidator.validateServerUriUniqueness(RemoteServerConfiguration.parseUrl("HTTP://host:8080/app/"), null, all));
        assertNull(ServerConfigurationValidator.validateServerUriUniqueness(a.getUrl(), a, all));
        assertNull(ServerConfigurationValidator.validateServerUriUniqueness(RemoteServerConfiguration.parseUrl("http://other/"), null, all));
    }

    @Test
    void serverSelectionCountsAndStorage() {
        MemoryStorage storage = new MemoryStorage();
        Module module = new Module();
        RemoteServerConfigurations confs = new RemoteServerConfigurations(() -> storage, () -> List.of(module));
        RemoteServerConfiguration a = server("http://a/", true);
        RemoteServerConfiguration b = server("http://b/", false);
        confs.added(a);
        confs.added(b);
        assertEquals(ServerSelection.OFF, confs.getServerSelection(module));
        assertEquals(0, confs.getRemoteServersForModule(module).size());
        confs.setServerSelectionEnabled(module, true);
        assertEquals(List.of(a), confs.getRemoteServersForModule(module));
        confs.setServerSelection(module, ServerSelection.EXPLICIT_INSTANCE);
        confs.setExplicitInstanceServers(module, List.of(b));
        assertEquals(List.of(b), confs.getRemoteServersForModule(module));
        assertEquals(List.of(false, true), confs.getExplicitServersListForUI(module).stream().map(Map.Entry::getValue).toList());

        RemoteServerConfigurations reloaded = new RemoteServerConfigurations(() -> storage, () -> List.of(module));
        assertEquals(List.of(1, 2), reloaded.getInstanceServers().stream().map(RemoteServerConfiguration::getId).toList());
        assertEquals(1, reloaded.getSyncEnabledInstanceServers().size());

        confs.deleteServerAndDeconfigureRemoteProjectsWithNoExplicitServers(b);
        assertTrue(module.disabled);
        assertEquals(ServerSelection.OFF, confs.getServerSelection(module));
    }
}
