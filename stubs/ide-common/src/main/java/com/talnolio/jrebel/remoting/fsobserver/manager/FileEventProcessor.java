// Stand-in for the maker's ide-common library (remoting): watches one project's synced dirs and schedules its syncs.
package com.talnolio.jrebel.remoting.fsobserver.manager;

import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.SyncOperationSettings;
import com.talnolio.jrebel.remoting.configuration.Dir;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Once started, reads the project's configuration (a broken one is reported by the module) and
 * watches its dirs (a missing one through its nearest existing parent, as a build creates it later);
 * when files in them change and sync on build is on, a sync is scheduled after 500 ms of quiet.
 */
public abstract class FileEventProcessor {

    private static final Log log = Log.getInstance(FileEventProcessor.class);

    private WatchService watcher;
    private boolean stopped;

    protected abstract BaseRemoteModule getRemotingProject();

    protected abstract String getProjectName();

    protected abstract void runAsync(String title, Runnable runnable);

    protected abstract File getProjectRoot();

    protected abstract void scheduleSync(String title, BaseRemoteModule remotingProject, SyncOperationSettings syncSettings);

    protected abstract void executeInUI(Runnable runnable);

    protected abstract boolean isSyncOnBuild();

    void start() {
        runAsync("Watching files of " + getProjectName(), this::watch);
    }

    synchronized void stop() {
        stopped = true;
        closeWatcher();
    }

    void confChanged() {
        runAsync("Reading remoting configuration of " + getProjectName(), this::watch);
    }

    void sync() {
        BaseRemoteModule module = getRemotingProject();
        scheduleSync("Synchronizing " + getProjectName() + " to remote servers", module,
                new SyncOperationSettings(module.getDeleteFilesOnSync()));
    }

    private void watch() {
        Configuration conf = getRemotingProject().getConf();
        synchronized (this) {
            closeWatcher();
            if (stopped || conf == null) {
                return;
            }
            List<Path> roots = new ArrayList<>();
            try {
                watcher = FileSystems.getDefault().newWatchService();
                for (Dir dir : conf.getDirs()) {
                    Path root = Paths.get(dir.getAbsolutePath()).normalize();
                    roots.add(root);
                    Path parent = root;
                    while (parent != null && !Files.isDirectory(parent)) {
                        parent = parent.getParent();
                    }
                    if (parent != null && parent != root) {
                        parent.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
                    }
                    register(watcher, root);
                }
            } catch (IOException e) {
                log.warn("Cannot watch files of {}", getProjectRoot(), e);
                return;
            }
            WatchService ws = watcher;
            Thread thread = new Thread(() -> loop(ws, roots), "Remoting watcher " + getProjectName());
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void loop(WatchService ws, List<Path> roots) {
        try {
            for (WatchKey key = ws.take(); ; key = ws.take()) {
                boolean changed = false;
                while (key != null) {
                    for (WatchEvent<?> event : key.pollEvents()) {
                        Path path = event.context() == null ? null : ((Path) key.watchable()).resolve((Path) event.context());
                        if (path == null || roots.stream().anyMatch(path::startsWith)) {
                            changed = true;
                            if (path != null && event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                                register(ws, path);
                            }
                        }
                    }
                    key.reset();
                    key = ws.poll(500, TimeUnit.MILLISECONDS);
                }
                if (changed && isSyncOnBuild()) {
                    sync();
                }
            }
        } catch (InterruptedException | ClosedWatchServiceException | IOException e) {
            log.debug("Stopped watching {}: {}", getProjectName(), e.toString());
        }
    }

    private static void register(WatchService ws, Path root) throws IOException {
        if (!Files.isDirectory(root)) {
            return;
        }
        try (Stream<Path> dirs = Files.walk(root)) {
            for (Path dir : (Iterable<Path>) dirs.filter(Files::isDirectory)::iterator) {
                dir.register(ws, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
            }
        }
    }

    private void closeWatcher() {
        try {
            if (watcher != null) {
                watcher.close();
            }
        } catch (IOException e) {
            log.warn(e);
        }
        watcher = null;
    }
}
