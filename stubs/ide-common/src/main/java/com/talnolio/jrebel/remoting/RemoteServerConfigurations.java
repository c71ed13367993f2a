// Stand-in for the maker's ide-common library (remoting): the IDE's remote servers and each module's choice of them.
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Servers live in the IDE storage under one key (as properties text); a module keeps its selection
 * and its explicit server ids in its own storage.
 */
public class RemoteServerConfigurations {

    public enum ServerSelection {
        OFF, INSTANCE, EXPLICIT_INSTANCE
    }

    static final String KEY_SERVERS = "remoting.servers";
    static final String KEY_SELECTION = "remoting.serverSelection";
    static final String KEY_EXPLICIT = "remoting.explicitServers";

    private final Supplier<IdeStorage> storage;
    private final Supplier<List<? extends IdeModule>> modules;
    private List<RemoteServerConfiguration> servers;

    public RemoteServerConfigurations(Supplier<IdeStorage> storage, Supplier<List<? extends IdeModule>> modules) {
        this.storage = storage;
        this.modules = modules;
    }

    public synchronized List<RemoteServerConfiguration> getInstanceServers() {
        if (servers == null) {
            servers = load(storage.get().getString(KEY_SERVERS));
        }
        return new ArrayList<>(servers);
    }

    public List<RemoteServerConfiguration> getSyncEnabledInstanceServers() {
        return getInstanceServers().stream().filter(s -> Boolean.TRUE.equals(s.isSyncEnabled())).collect(Collectors.toList());
    }

    public synchronized void added(RemoteServerConfiguration server) {
        int max = getInstanceServers().stream().mapToInt(RemoteServerConfiguration::getId).max().orElse(0);
        server.setId(max + 1);
        servers.add(server);
        save();
    }

    public void edited(RemoteServerConfiguration server) {
        save();
    }

    public void syncEnabledChanged() {
        save();
    }

    /**
     * Modules that chose only this server explicitly lose remoting.
     */
    public synchronized void deleteServerAndDeconfigureRemoteProjectsWithNoExplicitServers(RemoteServerConfiguration server) {
        getInstanceServers();
        servers.remove(server);
        save();
        for (IdeModule module : modules.get()) {
            if (shouldDisableRemotingBecauseExplicitServersDeleted(module)) {
                disableRemotingBecauseExplicitServersDeleted(module);
            }
        }
    }

    public ServerSelection getServerSelection(IdeModule module) {
        String value = module.storage().getString(KEY_SELECTION);
        return value == null ? ServerSelection.OFF : ServerSelection.valueOf(value);
    }

    public void setServerSelection(IdeModule module, ServerSelection selection) {
        module.storage().setString(KEY_SELECTION, selection.name());
    }

    /**
     * Enabling keeps a chosen selection and turns OFF into INSTANCE.
     */
    public void setServerSelectionEnabled(IdeModule module, boolean enabled) {
        if (!enabled) {
            setServerSelection(module, ServerSelection.OFF);
        } else if (getServerSelection(module) == ServerSelection.OFF) {
            setServerSelection(module, ServerSelection.INSTANCE);
        }
    }

    public void setExplicitInstanceServers(IdeModule module, List<RemoteServerConfiguration> selected) {
        module.storage().setString(KEY_EXPLICIT, selected.stream().map(s -> String.valueOf(s.getId())).collect(Collectors.joining(",")));
    }

    private List<String> explicitIds(IdeModule module) {
        String ids = module.storage().getString(KEY_EXPLICIT);
        return ids == null || ids.isEmpty() ? List.of() : Arrays.asList(ids.split(","));
    }

    /**
     * OFF: none; INSTANCE: the sync-enabled servers; EXPLICIT_INSTANCE: the chosen servers that still exist.
     */
    public List<RemoteServerConfiguration> getRemoteServersForModule(IdeModule module) {
        switch (getServerSelection(module)) {
            case INSTANCE:
                return getSyncEnabledInstanceServers();
            case EXPLICIT_INSTANCE:
                List<String> ids = explicitIds(module);
                return getInstanceServers().stream().filter(s -> ids.contains(String.valueOf(s.getId()))).collect(Collectors.toList());
            default:
                return new ArrayList<>();
        }
    }

    /**
     * Every server, paired with whether the module chose it explicitly.
     */
    public List<Map.Entry<RemoteServerConfiguration, Boolean>> getExplicitServersListForUI(IdeModule module) {
        List<String> ids = explicitIds(module);
        return getInstanceServers().stream().map(s -> Map.entry(s, ids.contains(String.valueOf(s.getId())))).collect(Collectors.toList());
    }

    public boolean shouldDisableRemotingBecauseExplicitServersDeleted(IdeModule module) {
        return getServerSelection(module) == ServerSelection.EXPLICIT_INSTANCE && getRemoteServersForModule(module).isEmpty();
    }

    public void disableRemotingBecauseExplicitServersDeleted(IdeModule module) {
        setServerSelection(module, ServerSelection.OFF);
        // IdeModule declares no such method here; the IDE's module (EclipseIdeProject) has it.
        try {
            module.getClass().getMethod("disableRemoteServerSupport").invoke(module);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot disable remote server support of " + module.getName(), e);
        }
    }

    private synchronized void save() {
        Properties p = new Properties();
        for (RemoteServerConfiguration s : servers) {
            String k = s.getId() + ".";
            put(p, k + "name", s.getName());
            put(p, k + "url", s.getUrl() == null ? null : s.getUrl().toString());
            put(p, k + "syncEnabled", String.valueOf(s.isSyncEnabled()));
            put(p, k + "useServerAuthentication", String.valueOf(s.isUseServerAuthentication()));
            put(p, k + "serverAuthenticationPassword", s.getServerAuthenticationPassword());
            put(p, k + "useHttpBasicAuthentication", String.valueOf(s.isUseHttpBasicAuthentication()));
            put(p, k + "httpBasicAuthenticationUser", s.getHttpBasicAuthenticationUser());
            put(p, k + "httpBasicAuthenticationPassword", s.getHttpBasicAuthenticationPassword());
        }
        StringWriter out = new StringWriter();
        try {
            p.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        storage.get().setString(KEY_SERVERS, out.toString());
    }

    private static void put(Properties p, String key, String value) {
        if (value != null) {
            p.setProperty(key, value);
        }
    }

    private static List<RemoteServerConfiguration> load(String text) {
        Properties p = new Properties();
        try {
            p.load(new StringReader(text == null ? "" : text));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        List<RemoteServerConfiguration> result = new ArrayList<>();
        p.stringPropertyNames().stream().filter(k -> k.endsWith(".url")).map(k -> Integer.valueOf(k.substring(0, k.indexOf('.'))))
                .sorted().forEach(id -> {
                    String k = id + ".";
                    RemoteServerConfiguration s = new RemoteServerConfiguration();
                    s.setId(id);
                    s.setName(p.getProperty(k + "name"));
                    s.setUrl(URI.create(p.getProperty(k + "url")));
                    s.setSyncEnabled(Boolean.parseBoolean(p.getProperty(k + "syncEnabled")));
                    s.setUseServerAuthentication(Boolean.parseBoolean(p.getProperty(k + "useServerAuthentication")));
                    s.setServerAuthenticationPassword(p.getProperty(k + "serverAuthenticationPassword"));
                    s.setUseHttpBasicAuthentication(Boolean.parseBoolean(p.getProperty(k + "useHttpBasicAuthentication")));
                    s.setHttpBasicAuthenticationUser(p.getProperty(k + "httpBasicAuthenticationUser"));
                    s.setHttpBasicAuthenticationPassword(p.getProperty(k + "httpBasicAuthenticationPassword"));
                    result.add(s);
                });
        return result;
    }
}
