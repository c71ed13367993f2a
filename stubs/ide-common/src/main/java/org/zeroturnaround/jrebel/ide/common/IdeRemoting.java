// Stand-in for the maker's ide-common library: the IDE's remoting services (server configurations, syncs, notices).
package org.zeroturnaround.jrebel.ide.common;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.SyncOperation;
import com.talnolio.jrebel.remoting.SyncOperationSettings;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

public class IdeRemoting {

    private static final ConsoleLog consoleLog = ConsoleLog.getInstance(IdeRemoting.class);
    private static final IdeRemoting instance = new IdeRemoting();

    private final RemoteServerConfigurations configurations = new RemoteServerConfigurations(
            () -> IdeInstance.getInstance().storage(), () -> IdeInstance.getInstance().getModules());
    private final Notifier notifier = new Notifier();
    private final Servers servers = new Servers();

    public static IdeRemoting getInstance() {
        return instance;
    }

    public RemoteServerConfigurations getConfigurations() {
        return configurations;
    }

    public Notifier getNotifier() {
        return notifier;
    }

    public Servers getServers() {
        return servers;
    }

    public static class Notifier {

        public void showRemoteServerSupportEnabledNotification(String projectName) {
            consoleLog.info("Remote server support enabled for {}. Redeploy it to the server once, then changes can be synchronized.", projectName);
        }
    }

    /**
     * Runs syncs one at a time on a background thread.
     */
    public static class Servers {

        private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "Remote server sync");
            thread.setDaemon(true);
            return thread;
        });

        public void scheduleSync(BaseRemoteModule module, SyncOperation.Listener listener, SyncOperationSettings settings) {
            executor.execute(() -> {
                try {
                    List<RemoteServerConfiguration> targets = module.getRemoteServersForSync();
                    if (targets.isEmpty()) {
                        consoleLog.warn("[Project {}] No remote servers selected for synchronization.", module.getName());
                    }
                    for (RemoteServerConfiguration server : targets) {
                        try {
                            int[] counts = new SyncOperation(module, server, settings).run();
                            consoleLog.info("[Project {}] Synchronized with {}: {} file(s) uploaded, {} deleted.",
                                    module.getName(), server, counts[0], counts[1]);
                        } catch (Exception e) {
                            consoleLog.error("[Project {}] Synchronization with {} failed: {}", module.getName(), server, e.toString());
                        }
                    }
                } finally {
                    listener.onDone();
                }
            });
        }
    }
}
